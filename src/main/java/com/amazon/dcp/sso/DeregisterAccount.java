/*
 * Deregisters an account in two independent parts. Each sub-authenticator service not flagged DMS
 * is bound and asked whether removal is allowed, and the account registrar is asked to deregister
 * the account. The registrar's answer alone decides the listener's boolean result.
 * Sub-authenticator answers only release their bindings and log errors, and nothing waits for
 * them. The listener's onError is never called here.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.framework.BoundServiceCaller;

import java.util.List;

/**
 * Deregisters an account: tells each bound sub-authenticator the account goes away, and asks the
 * account registrar to deregister the device. The listener hears the registrar's answer.
 */
public class DeregisterAccount {
    private static final String TAG = DeregisterAccount.class.getName();

    private final Context mContext;

    /** Outcome of a deregistration; onResult carries KEY_BOOLEAN_RESULT. */
    public interface IDeregisterAccount {
        void onResult(Bundle result);

        void onError(int errorCode, String errorMessage);
    }

    public DeregisterAccount(final Context context) {
        mContext = context;
    }

    public void startDeregister(final List<SubAuthenticatorDescription> subAuthenticators,
            final IDeregisterAccount listener, final Account account) {
        for (SubAuthenticatorDescription desc : subAuthenticators) {
            if (!desc.isDMS) {
                notifySubAuthenticator(desc, account);
            }
        }
        // A registrar failure is reported as a result of false rather than as an error, so callers
        // must check KEY_BOOLEAN_RESULT instead of expecting onError.
        IAccountRegistrarResponse response = new IAccountRegistrarResponse.Stub() {
            @Override
            public void success(final String accountType, final String accountName, final Bundle userData) {
                listener.onResult(booleanResult(true));
            }

            @Override
            public void failure(final int errorCode) {
                Log.w(TAG, "Registrar refused deregistration: " + errorCode);
                listener.onResult(booleanResult(false));
            }
        };
        // The registrar call starts after every sub-authenticator bind has been launched, but
        // their answers can arrive in any order relative to its answer.
        new BoundAccountRegistrarCaller(mContext, response).deregister(account);
    }

    private static Bundle booleanResult(final boolean value) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, value);
        return result;
    }

    private void notifySubAuthenticator(final SubAuthenticatorDescription desc, final Account account) {
        Intent intent = new Intent(SubAuthenticatorRegistry.ACTION).setComponent(desc.getComponentName());
        new BoundServiceCaller(mContext, intent, Context.BIND_AUTO_CREATE) {
            @Override
            protected void useService(final IBinder binder) throws RemoteException {
                ISubAuthenticator.Stub.asInterface(binder).getAccountRemovalAllowed(new ISubAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(final Bundle result) {
                        // Both outcomes unbind, so each binding opened for a notification is
                        // released once the sub-authenticator answers.
                        unbind();
                    }

                    @Override
                    public void onError(final int errorCode, final String errorMessage) {
                        Log.w(TAG, desc.packageName + ": account removal error " + errorMessage);
                        unbind();
                    }
                }, account.type, account.name);
            }
        }.call();
    }
}
