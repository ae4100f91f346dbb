/*
 * Reports the version of an SSO component by binding to the service that answers a component
 * type's action and asking it over a binder interface. getComponentInformationFor submits one task
 * to a new single-thread executor and returns that task's Future. The task drives an
 * AsyncToSyncAdapter whose start step resolves and binds the service. Its ServiceConnection then
 * checks the bound package's signature against the caller's, queries the version, and records the
 * result. The Future yields null when resolution, binding, the signature check or the remote call
 * fails.
 */
package com.amazon.dcp.sso;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.framework.AsyncToSyncAdapter;
import com.amazon.identity.framework.ThreadUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SSOComponentInformationProvider {

    static final String TAG = SSOComponentInformationProvider.class.getName();

    private SSOComponentInformationProvider() {

    }

    public static enum SSOComponentType {

        /**
         * The only component type. Its action string is the intent action used to resolve the
         * information service.
         */
        ComponentTypeSSO("com.amazon.dcp.sso.action.SSO_INFORMATION");

        private String mAction;

        SSOComponentType(String actionString) {
            mAction = actionString;
        }

        public String getAction() {
            return mAction;
        }
    }

    /**
     * Pairs the requested type with the version string the service returned. Here it is built only
     * after a successful remote call.
     */
    public static class SSOComponentInformation {

        //Version string of the component.
        private String mVersion;
        private SSOComponentType mType;

        public SSOComponentInformation(SSOComponentType type, String version) {
            mVersion = version;
            mType = type;
        }

        public String getVersion() {
            return mVersion;
        }

        public SSOComponentType getType() {
            return mType;
        }
    }

    /**
     *
     * @param context
     *            Calling {@link Context}
     * @param type
     *            {@link SSOComponentType}
     * @return Future holding the SSOComponentInformation
     */
    public static Future<SSOComponentInformation> getComponentInformationFor(final Context context,
            final SSOComponentType type) {
        // A call from the main thread is rejected before any executor is created.
        if (ThreadUtils.isRunningOnMainThread()) {
            throw new UnsupportedOperationException("Can't call this method on the main thread");
        }

        // A new executor is created for each call. Calling shutdown right after submit still lets
        // the submitted task run to completion, and no further tasks are accepted.
        final ExecutorService executor = Executors.newSingleThreadExecutor();

        final Future<SSOComponentInformation> future = executor.submit(new Callable<SSOComponentInformation>(){

            // Written from the connection callback and read in call after mAdapter.run returns. It
            // keeps its default null on every failure path.
            private SSOComponentInformation mResult;
            private ServiceConnection mConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                    // Compares the bound service package's signatures with the calling app's. Any
                    // result other than SIGNATURE_MATCH unbinds, signals completion, and throws
                    // SecurityException without setting mResult.
                    int callerSignatureCheck =
                            context.getPackageManager().checkSignatures(name.getPackageName(),
                                    context.getPackageName());

                    if (callerSignatureCheck != PackageManager.SIGNATURE_MATCH) {
                        Log.e(TAG, "Callee Signature does not match.");
                        context.unbindService(this);
                        mAdapter.asyncOperationComplete();
                        throw new SecurityException();
                    }
                    try {
                        ISSOComponentInformationProvider provider =
                                ISSOComponentInformationProvider.Stub.asInterface(service);
                        SSOComponentInformation information =
                                new SSOComponentInformation(type, provider.getComponentVersion());
                        mResult = information;
                    } catch (RemoteException e) {
                        mResult = null;
                        Log.e(TAG, "Could not retreive component information : " + e.getMessage());
                    } finally {
                        // The finally block unbinds and signals completion whether the version
                        // call succeeded or threw a RemoteException.
                        context.unbindService(this);
                        mAdapter.asyncOperationComplete();
                    }
                }

            };

            private AsyncToSyncAdapter mAdapter = new AsyncToSyncAdapter() {
                @Override
                protected void startAsyncOperation() {
                    try {
                        // Resolves the action to a concrete service and pins the intent to that
                        // package and class. If resolution returns null or bindService returns
                        // false, completion is signalled at once and mResult stays null.
                        Intent serviceIntent = new Intent(type.getAction());
                        ResolveInfo resolved = context.getPackageManager().resolveService(serviceIntent, 0);
                        if (resolved != null) {
                            serviceIntent.setClassName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
                        }
                        if (resolved == null
                                || !context.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)) {
                            Log.e(TAG, "Could not bind to information service.");
                            mAdapter.asyncOperationComplete();
                        }
                    } catch (SecurityException e) {
                        Log.e(TAG, "Could not bind to informationService." + e.getMessage());
                        mAdapter.asyncOperationComplete();
                    }
                }
            };

            @Override
            public SSOComponentInformation call() throws Exception {
                // run starts the asynchronous operation. The value returned is whatever mResult
                // holds once run returns.
                mAdapter.run();
                return mResult;
            }
        });
        executor.shutdown();
        return future;
    }
}
