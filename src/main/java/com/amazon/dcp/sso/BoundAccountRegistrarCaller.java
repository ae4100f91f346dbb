/*
 * Binds to an account-registrar service found by intent resolution and forwards one register,
 * update-credentials or deregister request to it. The constructor chooses the service component
 * from those answering the registrar action, preferring any package other than the default one.
 * Each public request stores a RegistrarCall in mCall and then calls call(). When useService
 * receives the binder, it checks the caller's signature against this process and runs the stored
 * call with a wrapped response. That wrapper unbinds and clears mCall on success or failure, then
 * passes the result to the listener it captured.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.framework.BoundServiceCaller;
import com.amazon.dcp.framework.TrustedPackageManager;

public class BoundAccountRegistrarCaller extends BoundServiceCaller {
    private static final String TAG = BoundAccountRegistrarCaller.class.getName();

    private final Context mContext;
    /**
     * Non-null while a request is pending; the wrapped response sets it back to null, and isActive
     * reports this state.
     */
    private RegistrarCall mCall;
    private IAccountRegistrarResponse mResponse;
    private AccountRegistrarAuthenticator mRegistrarAuthenticator;

    public BoundAccountRegistrarCaller(Context context) {
        this(context, (IAccountRegistrarResponse)null);
    }

    public BoundAccountRegistrarCaller(Context context, IAccountRegistrarResponse response) {
        this(context, response, new TrustedPackageManager(context));
    }

    public BoundAccountRegistrarCaller(Context context, IAccountRegistrarResponse response, TrustedPackageManager pkgMgr) {
        // The resolved intent is null when no service answers the action, and that null is passed
        // to the superclass unchanged.
        super(context, getPluggableAccountRegistrarIntent(pkgMgr), Context.BIND_AUTO_CREATE);
        mContext = context;
        mResponse = response;
        mRegistrarAuthenticator = null;
    }

    /**
     * Takes a ready-made intent with -1 as the bind flags, so no service lookup happens; the
     * response listener starts as null.
     */
    protected BoundAccountRegistrarCaller(Context context, Intent intent) {
        super(context, intent, -1);
        mContext = context;
    }

    public synchronized IAccountRegistrarResponse getResponseListener() {
        return mResponse;
    }

    public synchronized void setResponseListener(IAccountRegistrarResponse response) {
        mResponse = response;
    }

    @Override
    final protected void useService(IBinder binder) throws RemoteException {
        // Rejects the binding unless the calling uid's signature matches this process's; the
        // stored call is never made in that case.
        if (mContext.getPackageManager().checkSignatures(Binder.getCallingUid(), Process.myUid()) != PackageManager.SIGNATURE_MATCH) {
            Log.e(TAG, "Unauthorized caller");
            throw new SecurityException();
        }
        makeCall(IAccountRegistrar.Stub.asInterface(binder));
    }

    /**
     * Expects mCall to have been set by one of the public request methods before the service is
     * used.
     */
    void makeCall(IAccountRegistrar registrar) throws RemoteException {
        mCall.callAccountRegistrar(registrar, getWrappedResponse());
    }

    private static Intent getPluggableAccountRegistrarIntent(TrustedPackageManager pkgMgr) {
        Intent intent = new Intent("com.amazon.dcp.sso.action.AmazonAccountRegistrar");
        ServiceInfo info = null;
        // Ends with the first service outside the default package, or the last default one if
        // nothing else matches; an empty result leaves info null. For example, [com.amazon.dcp, X]
        // picks X, while [com.amazon.dcp] alone picks the default.
        for (ResolveInfo r : pkgMgr.queryIntentServices(intent, 0)) {
            info = r.serviceInfo;
            // prefer a non-default package; the default package is used only if nothing else is found
            if (!"com.amazon.dcp".equals(info.packageName)) {
                break;
            }
        }
        if (info == null) {
            Log.e(TAG, "Could not find a package");
            intent = null;
        } else {
            Log.i(TAG, "Found package: " + info.packageName);
            intent.setComponent(new ComponentName(info.packageName, info.name));
        }
        return intent;
    }

    public synchronized void register(final Bundle options) {
        setCall(new RegistrarCall() {
            @Override
            public void callAccountRegistrar(IAccountRegistrar registar, IAccountRegistrarResponse response) throws RemoteException {
                registar.register(response, options, getRegistrarAuthenticator());
            }
        });
        call();
    }

    public synchronized void updateCredentials(final Account account, final Bundle options) {
        setCall(new RegistrarCall() {
            @Override
            public void callAccountRegistrar(IAccountRegistrar registrar, IAccountRegistrarResponse response) throws RemoteException {
                // A null options bundle is replaced by an empty one here, whereas register passes
                // its options through as given.
                registrar.updateCredentials(response, account.type, account.name, options != null ? options : new Bundle(), getRegistrarAuthenticator());
            }
        });
        call();
    }

    public synchronized void deregister(final Account account) {
        // Only deregister refuses to start while a call is pending; register and updateCredentials
        // simply replace mCall.
        if (mCall != null) {
            throw new IllegalStateException("Active AccountRegistrar call in progress");
        }
        setCall(new RegistrarCall() {
            @Override
            public void callAccountRegistrar(IAccountRegistrar registrar, IAccountRegistrarResponse response) throws RemoteException {
                registrar.deregister(response, account.type, account.name, getRegistrarAuthenticator());
            }
        });
        call();
    }

    public synchronized boolean isActive() {
        return mCall != null;
    }

    private synchronized void setCall(RegistrarCall call) {
        mCall = call;
    }

    private synchronized IAccountRegistrarResponse getWrappedResponse() {
        return new IAccountRegistrarResponse.Stub() {
            // The listener is read once, when the wrapper is built, so a later setResponseListener
            // does not redirect a call already in flight.
            IAccountRegistrarResponse mInnerResponse = getResponseListener();

            public void success(String accountType, String accountName, Bundle credentials) throws RemoteException {
                Log.i(TAG, "Account registrar successful");
                // Unbinding and clearing mCall before forwarding lets the listener start a new
                // request, including deregister, from inside its callback.
                BoundAccountRegistrarCaller.this.unbind();
                BoundAccountRegistrarCaller.this.setCall(null);
                if (mInnerResponse != null) {
                    mInnerResponse.success(accountType, accountName, credentials);
                }
            }

            public void failure(int errorCode) throws RemoteException {
                Log.i(TAG, "Account registrar failure");
                BoundAccountRegistrarCaller.this.unbind();
                BoundAccountRegistrarCaller.this.setCall(null);
                if (mInnerResponse != null) {
                    mInnerResponse.failure(errorCode);
                }
            }
        };
    }

    protected IAccountRegistrarAuthenticator getRegistrarAuthenticator() {
        // Created on first use and then reused for every later request made through this caller.
        if (mRegistrarAuthenticator == null) {
            mRegistrarAuthenticator = new AccountRegistrarAuthenticator(mContext);
        }
        return mRegistrarAuthenticator;
    }

    private static interface RegistrarCall {
        public void callAccountRegistrar(IAccountRegistrar registrar, IAccountRegistrarResponse response) throws RemoteException;
    }
}
