/*
 * Runs one credential action for an account by finding the sub-authenticator registered for a
 * token type and handing the request to it, either in-process through a DMSSubAuthenticator or by
 * binding to the sub-authenticator's service. Calls for the same token type are coalesced: the
 * first caller dispatches, later callers wait in a per-type list, and the first reply (result,
 * error or, on the bound path, a two-minute timeout) goes to every waiter before the list is
 * cleared. Subclasses supply doAction and the timer and metric hooks. Bundles that carry a token
 * have it replaced by an encrypted form before delivery.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.framework.BoundServiceCaller;
import com.amazon.dcp.metrics.MetricsTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Coalescing only happens among calls made on the same instance, because the pending-response map
 * belongs to the instance.
 */
public abstract class SubAuthenticatorCredentialsAction {

    private static final String TAG = SubAuthenticatorCredentialsAction.class.getName();
    /**
     * Two minutes converted to milliseconds, 120000, the delay before the bound-service path
     * delivers a timed-out result; the DMS path posts no such timeout.
     */
    private static final long CREDENTIAL_ACTION_SUB_AUTH_TIMEOUT = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
    // Private key that marks a result bundle delivered by the timeout callback
    private static final String KEY_RESPONSE_TIMED_OUT = TAG + ".RequestTimedOut";


    protected final Context mContext;
    protected final SubAuthenticatorRegistry mRegistry;
    protected final AccountManagerWrapper mAccountMan;
    protected final String mActionName;

    /**
     * Maps each token type to the responses waiting on its one in-flight request; a non-empty list
     * means a request is outstanding. Lists are created lazily and cleared, not removed, on
     * completion, and every access happens under the instance lock.
     */
    private Map<String, List<AccountAuthenticatorResponseWrapper>> mTokenTypeToPendingResponses;

    public SubAuthenticatorCredentialsAction(Context context, SubAuthenticatorRegistry registry, AccountManagerWrapper accountManager,
                                                      String actionName) {
        mContext = context;
        mRegistry = registry;
        mAccountMan = accountManager;
        mActionName = actionName;
        mTokenTypeToPendingResponses = new HashMap<String, List<AccountAuthenticatorResponseWrapper>>();
    }

    /**
     * Kept protected so a subclass can supply a different DMSSubAuthenticator for the given
     * description.
     */
    protected DMSSubAuthenticator getDMSSubAuthenticator(SubAuthenticatorDescription subAuthDescription) {
        return new DMSSubAuthenticator(mContext, mAccountMan, subAuthDescription);
    }

    /**
     * The registry lookup comes before the wrapper is queued, so an unknown token type is answered
     * with ERROR_CODE_BAD_ARGUMENTS and leaves no pending entry. After that, results and errors
     * reach wrapper only through the pending list, usually on another thread, never as a return
     * value.
     */
    public void call(final AccountAuthenticatorResponseWrapper wrapper, final Account account, final String authTokenType, final Bundle options) {

        Log.v(TAG, "Performing sub auth action " + mActionName);

        final SubAuthenticatorDescription subAuthenticatorForTokenType = mRegistry.getSubAuthenticatorForTokenType(authTokenType);
        if (subAuthenticatorForTokenType == null) {
            Log.e(TAG, "No SubAuthenticators found.  " + mActionName + "  aborting!");
            SSOMetrics.couldnotFindSubAuth();
            wrapper.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "Cannot find SubAuthenticators that support token type "
                                                                              + authTokenType);
            return;
        }
        
        // With two calls for the same type before any reply, the first sees a list of size 1 and
        // dispatches, the second sees size 2, returns here, and is answered when the first request
        // completes.
        if(!allowRequestOrWaitForPendingResponse(authTokenType, wrapper)) {
            Log.i(TAG,  String.format("%s for token type %s already has a request in flight.", mActionName, authTokenType));
            return;
        }

        final String packageName = subAuthenticatorForTokenType.packageName;
        // requestTimer is stopped on every completion path, while requestSuccessTimer is stopped
        // only when a token comes back, so it measures successful requests.
        MetricsTimer requestTimer = getRequestTimer(packageName);
        final MetricsTimer requestSuccessTimer = getRequestSuccessTimer(packageName);
        requestTimer.start();
        // start a timer for request time, success will stop it
        requestSuccessTimer.start();

        // isDMS descriptions are served in-process without binding; all others are reached by
        // binding to the registered component.
        if (subAuthenticatorForTokenType.isDMS) {
            Log.i(TAG, packageName + "is of DMS type, using DMS SubAuthenticator");
            DMSSubAuthenticator dmsSubAuthenticator = getDMSSubAuthenticator(subAuthenticatorForTokenType);

            // getAndSet lets only the first of onResult or onError through; any later call is
            // logged and dropped, so waiters are answered exactly once.
            final AtomicBoolean responseRecieved = new AtomicBoolean(false);
            ISubAuthenticatorResponse response = new ISubAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle value) throws RemoteException {

                    if(responseRecieved.getAndSet(true)) {
                        Log.e(TAG, String.format("Response for action %s and token type %s has already returned. " +
                                "Either due to a programming error or the callback timed out previously.",
                                mActionName, authTokenType));
                        return;
                    }

                    // Tokens returned here are encrypted before being handed to the pending responses
                    if (value.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                        Log.i(TAG, packageName + ": SubAuthenticator " + mActionName + " success");

                        // Encrypts the token in place and adds the account name and type before
                        // the bundle is shared with the waiters.
                        prepareAuthTokenBundle(value, account);

                        // Add name and type of account to bundle
                        value.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                        value.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);

                        reportSuccessMetric(packageName);

                        // Stop request timer
                        requestSuccessTimer.stop();
                    } else if (value.getBoolean(KEY_RESPONSE_TIMED_OUT, false)) {
                        // Result delivered by the timeout callback
                        value.remove(KEY_RESPONSE_TIMED_OUT);
                        // A bundle carrying the private timed-out flag is counted as a timeout;
                        // the flag is removed first so waiters never see the internal key.
                        reportFailureMetric(packageName, SSOMetrics.CredentialActionFailureReason.RequestTimeOut);
                    } else {
                        // A result without KEY_AUTHTOKEN is still delivered to waiters as a
                        // result, not turned into an error.
                        reportFailureMetric(packageName, SSOMetrics.CredentialActionFailureReason.DidnotReturnAuthToken);
                        Log.w(TAG, packageName + ": SubAuthenticator " + mActionName + " failed,bundle didn't contain KEY_AUTHTOKEN");
                    }

                    requestTimer.stop();
                    // Every waiter for this token type receives the same Bundle instance, then the
                    // list is cleared so the next call dispatches a fresh request.
                    onResultForAllPendingResponses(authTokenType, value);
                }

                @Override
                public void onError(int errorCode, String msg) throws RemoteException {

                    Log.e(TAG, packageName + ": SubAuthenticator " + mActionName + " error: " + msg);

                    if(responseRecieved.getAndSet(true)) {
                        Log.e(TAG, String.format("Response for action %s and token type %s has already returned. " +
                                "Either due to a programming error or the callback timed out previously.",
                                mActionName, authTokenType));
                        return;
                    }

                    // The sub-authenticator's AccountManager error code is mapped to a failure
                    // metric before waiters are told.
                    reportFailureMetric(packageName, SSOMetrics.AccountManagerFailure.getFromAccountManagerErrorCode(errorCode));

                    // Stop request timer
                    requestTimer.stop();

                    onErrorForAllPendingResponses(authTokenType, errorCode, msg);
                }
            };

            // On this path doAction runs synchronously on the calling thread and receives null as
            // the authenticator argument.
            try {
                doAction(dmsSubAuthenticator, packageName, authTokenType, account, options, response, null);
            } catch(RemoteException e) {
                Log.e(TAG, String.format("%s threw an unhandled exception.", mActionName), e);
                try {
                    // Routing the RemoteException through the same callback gives waiters
                    // ERROR_CODE_REMOTE_EXCEPTION, and the once-only guard drops it if the
                    // sub-authenticator had already replied.
                    response.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, packageName + ": SubAuthenticator " + mActionName + " threw a remote exception");
                } catch (RemoteException callbackFailure) {
                    Log.e(TAG, "On Error callback failed due to an unexpected exception: " + callbackFailure.getMessage());
                }
            }

        } else {

            // The intent names the registered component explicitly and carries the fixed
            // sub-authenticator action string.
            Intent intent = new Intent();
            intent.setComponent(subAuthenticatorForTokenType.getComponentName());
            intent.setAction("com.amazon.dcp.sso.AccountSubAuthenticator");

            // BIND_AUTO_CREATE lets the binding start the service; useService runs once connected,
            // and serviceTimedOut handles a connection that is not made.
            BoundServiceCaller caller = new BoundServiceCaller(mContext, intent, Context.BIND_AUTO_CREATE) {

                @Override
                protected void useService(IBinder binder) throws RemoteException {

                    try {
                        // The signature is checked after binding but before any call into the
                        // service; a failure records a metric and is raised as a RemoteException
                        // out of useService.
                        mRegistry.checkSignature(subAuthenticatorForTokenType);
                    } catch (InvalidSubAuthenticatorDefinitionException e) {
                        SSOMetrics.signatureCheckFailure();
                        throw new RemoteException();
                    }

                    // Wrapping the proxy means a RuntimeException from the sub-authenticator is
                    // logged with its package name instead of propagating out of doAction.
                    ISubAuthenticator subAuthenticatorRemote = new SubAuthenticatorWrapper(ISubAuthenticator.Stub.asInterface(binder), packageName);

                    final AtomicBoolean responseRecieved = new AtomicBoolean(false);
                    final ISubAuthenticatorResponse subAuthenticatorResponseCallback = new ISubAuthenticatorResponse.Stub() {
                        @Override
                        public void onError(int errorCode, String errorMessage) throws RemoteException {

                            // unbind runs before the duplicate check, on every invocation,
                            // including a late reply after a timeout.
                            unbind();

                            Log.e(TAG, packageName + ": SubAuthenticator " + mActionName + " error: " + errorMessage);

                            if(responseRecieved.getAndSet(true)) {
                                Log.e(TAG, String.format("Response for action %s and token type %s has already returned. " +
                                        "Either due to a programming error or the callback timed out previously.",
                                        mActionName, authTokenType));
                                return;
                            }

                            reportFailureMetric(packageName, SSOMetrics.AccountManagerFailure.getFromAccountManagerErrorCode(errorCode));

                            // Stop request timer
                            requestTimer.stop();

                            // Every waiter for the token type gets the same error code and
                            // message, then the list is cleared.
                            onErrorForAllPendingResponses(authTokenType, errorCode, errorMessage);
                        }

                        @Override
                        public void onResult(Bundle value) throws RemoteException {

                            unbind();

                            // Same once-only guard as on the DMS path; the timeout runnable also
                            // enters here, so whichever of it or the real reply arrives second is
                            // dropped.
                            if(responseRecieved.getAndSet(true)) {
                                Log.e(TAG, String.format("Response for action %s and token type %s has already returned. " +
                                        "Either due to a programming error or the callback timed out previously.",
                                    mActionName, authTokenType));
                                return;
                            }

                            // Tokens returned here are encrypted before being handed to the pending responses
                            if (value.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                Log.i(TAG, packageName + ": SubAuthenticator " + mActionName + " success");

                                // Same handling as on the DMS path: encrypt the token, add the
                                // account details, record success and stop the success timer.
                                prepareAuthTokenBundle(value, account);

                                // Add name and type of account to bundle
                                value.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                                value.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);

                                reportSuccessMetric(packageName);

                                // Stop request timer
                                requestSuccessTimer.stop();

                            } else if (value.getBoolean(KEY_RESPONSE_TIMED_OUT, false)) {
                                // Result delivered by the timeout callback
                                value.remove(KEY_RESPONSE_TIMED_OUT);
                                // Reached when the timeout runnable fires first; waiters then
                                // receive a bundle that is empty once the flag is removed.
                                reportFailureMetric(packageName, SSOMetrics.CredentialActionFailureReason.RequestTimeOut);
                            } else {
                                reportFailureMetric(packageName, SSOMetrics.CredentialActionFailureReason.DidnotReturnAuthToken);
                                Log.w(TAG, packageName + ": SubAuthenticator " + mActionName + " failed,bundle didn't contain KEY_AUTHTOKEN");
                            }

                            requestTimer.stop();
                            // Fan-out happens after unbinding and metric reporting, so waiters are
                            // told last.
                            onResultForAllPendingResponses(authTokenType, value);
                        }
                    };

                    // The handler is bound to the looper of the thread running useService, so the
                    // timeout runnable later runs on that same thread.
                    Handler handler = new Handler(Looper.myLooper());
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // Only acts if no reply has arrived after 120000 ms; it pushes a
                            // bundle holding just the timed-out flag through the normal onResult,
                            // so the guard, unbind, metrics and fan-out are reused rather than
                            // duplicated.
                            if(!responseRecieved.get()) {
                                Log.e(TAG, String.format("Package %s doing action %s timed out for token type %s.",
                                        packageName, mActionName, authTokenType));
                                try {
                                    Bundle resultBundle = new Bundle();
                                    resultBundle.putBoolean(KEY_RESPONSE_TIMED_OUT, true);

                                    subAuthenticatorResponseCallback.onResult(resultBundle);
                                } catch(RemoteException e) {
                                    Log.e(TAG, "On Result callback failed due to an unexpected exception: " + e.getMessage());
                                }
                            }
                        }
                    };
                    // Post a delayed event to our callback when our timeout expires
                    handler.postDelayed(r, CREDENTIAL_ACTION_SUB_AUTH_TIMEOUT);

                    // The helper, built for this account, is what doAction receives as its
                    // authenticator argument on this path.
                    SubAuthenticatorHelper helper = new SubAuthenticatorHelper(SubAuthenticatorCredentialsAction.this.mContext, mAccountMan, account);
                    // The call runs on an AsyncTask so useService returns at once; a
                    // RemoteException there is only logged, leaving waiters to be answered by a
                    // later reply or the timeout.
                    doActionOnBackgroundThread(subAuthenticatorRemote, packageName, authTokenType, account, options, subAuthenticatorResponseCallback, helper);
                }

                @Override
                protected void serviceTimedOut() {
                    // A failed connection is counted as a timeout and every waiter receives
                    // ERROR_CODE_REMOTE_EXCEPTION with a message naming the package.
                    reportFailureMetric(packageName, SSOMetrics.CredentialActionFailureReason.RequestTimeOut);
                    requestTimer.stop();
                    onErrorForAllPendingResponses(authTokenType, AccountManager.ERROR_CODE_REMOTE_EXCEPTION, packageName + ": Failed to connect to sub-authenticator");
                }
            };

            caller.call();
        }
    }

    /**
     * Returns true if this should dispatch a request to SubAuthenticators false otherwise.
     * 
     * @param wrapper
     *            the calling response, queued until the pending request for the token type completes
     */
    private synchronized boolean allowRequestOrWaitForPendingResponse(String authTokenType, AccountAuthenticatorResponseWrapper wrapper) {
        // Creates the list on first use of a token type, so the first caller always sees size 1.
        List<AccountAuthenticatorResponseWrapper> pendingWrappers = getPendingResponses(authTokenType);

        // Queue request
        pendingWrappers.add(wrapper);

        return pendingWrappers.size() == 1; //true if only one request, false otherwise
    }

    /**
     * Synchronized with the enqueue method, so no caller can be added between delivery and
     * clearing and then be left unanswered. It is final, so subclasses cannot change the fan-out.
     */
    final synchronized void onResultForAllPendingResponses(String authTokenType, Bundle resultBundle) {

        List<AccountAuthenticatorResponseWrapper> requests = getPendingResponses(authTokenType);
        for (AccountAuthenticatorResponseWrapper request : requests) {
            request.onResult(resultBundle);
        }
        // Clearing instead of removing keeps an empty list in the map, which makes the next caller
        // for this type the dispatcher.
        requests.clear();
    }

    /**
     * Error counterpart of the result fan-out, with the same locking and clearing rules.
     */
    final synchronized void onErrorForAllPendingResponses(String authTokenType, int errorCode, String errorMsg) {
        List<AccountAuthenticatorResponseWrapper> requests = getPendingResponses(authTokenType);
        for (AccountAuthenticatorResponseWrapper request : requests) {
            request.onError(errorCode, errorMsg);
        }

        requests.clear();
    }

    /**
     * Not synchronized itself; each caller shown already holds the instance lock, which protects
     * the plain HashMap.
     */
    private List<AccountAuthenticatorResponseWrapper> getPendingResponses(String tokenType) {

        List<AccountAuthenticatorResponseWrapper> responses = mTokenTypeToPendingResponses.get(tokenType);
        if(responses == null) {
            responses = new ArrayList<AccountAuthenticatorResponseWrapper>();
            mTokenTypeToPendingResponses.put(tokenType, responses);
        }

        return responses;
    }

    /**
     * Adds the account name and type and swaps KEY_AUTHTOKEN for the value returned by the
     * account's token encryptor. The callers shown only reach it when the bundle contains
     * KEY_AUTHTOKEN.
     */
    protected void prepareAuthTokenBundle(Bundle auth, Account account) {
        // Add name and type of account to bundle
        auth.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        auth.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);

        // Replace the plaintext token with its encrypted form
        String unencryptedToken = auth.getString(AccountManager.KEY_AUTHTOKEN);
        auth.remove(AccountManager.KEY_AUTHTOKEN);
        auth.putString(AccountManager.KEY_AUTHTOKEN, mAccountMan.getTokenEncryptor(account).encryptToken(unencryptedToken));
    }

    /**
     * Started at dispatch and stopped only when a token comes back.
     */
    protected abstract MetricsTimer getRequestSuccessTimer(String inPackage);

    /**
     * Started at dispatch and stopped on result, error, timeout and connection failure.
     */
    protected abstract MetricsTimer getRequestTimer(String inPackage);

    /**
     * Used for errors reported by the sub-authenticator, with their code mapped to an
     * AccountManagerFailure.
     */
    protected abstract void reportFailureMetric(String inPackageName, SSOMetrics.AccountManagerFailure code);

    /**
     * Used for timeouts, failed connections and results that lack a token.
     */
    protected abstract void reportFailureMetric(String inPackage, SSOMetrics.CredentialActionFailureReason metric);

    protected abstract void reportSuccessMetric(String inPackage);

    /**
     * Performs the concrete sub-authenticator call for this action. It should eventually answer
     * through response, because the token type's pending list is cleared only by a reply or, on
     * the bound path, by the timeout.
     */
    abstract void doAction(ISubAuthenticator subAuthenticator, String packageName, String authTokenType, Account account, Bundle options,
                           ISubAuthenticatorResponse response, IAmazonAccountAuthenticator authenticator) throws RemoteException;


    /**
     * Runs doAction off the calling thread via AsyncTask.execute; exceptions are only logged, so
     * answering the waiters is left to the callback.
     */
    protected void doActionOnBackgroundThread(
            final ISubAuthenticator subAuthenticator,
            final String packageName,
            final String authTokenType,
            final Account account, final Bundle options,
            final ISubAuthenticatorResponse callback,
            final IAmazonAccountAuthenticator authenticator) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    doAction(subAuthenticator, packageName, authTokenType, account, options, callback, authenticator);
                } catch(RemoteException e) {
                    Log.e(TAG, String.format("%s threw an unhandled exception.", mActionName), e);
                }
                return null;
            }
        }.execute();
    }


    /**
     * Forwards each call to the bound proxy and catches only RuntimeException, logging it with
     * mInvokedPackageName; RemoteException still reaches the caller. The wrapper itself never
     * invokes the response callback when it catches an exception, so waiters then rely on a later
     * reply or the timeout.
     */
    private static class SubAuthenticatorWrapper implements ISubAuthenticator {

        private final ISubAuthenticator mSubAuthenticator;
        private final String mInvokedPackageName;

        public SubAuthenticatorWrapper(ISubAuthenticator subAuth, String pkg) {
            mSubAuthenticator = subAuth;
            mInvokedPackageName = pkg;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void getAuthToken(ISubAuthenticatorResponse response, String packageName, String tokenType, String accountType, Bundle options, IAmazonAccountAuthenticator callback) throws RemoteException {
            try {
                mSubAuthenticator.getAuthToken(response, packageName, tokenType, accountType, options, callback);
            } catch(RuntimeException e) {
                Log.e(TAG, mInvokedPackageName + " caused the following exception in its getAuthToken implementation", e);
            }
        }

        @Override
        public void getAccountRemovalAllowed(ISubAuthenticatorResponse response,
                String packageName, String accountType) throws RemoteException {
            try {
                mSubAuthenticator.getAccountRemovalAllowed(response, packageName, accountType);
            } catch (RuntimeException e) {
                Log.e(TAG, mInvokedPackageName + " caused the following exception in its getAccountRemovalAllowed implementation", e);
            }
        }

        @Override
        public void updateAuthToken(ISubAuthenticatorResponse response,
                String packageName, String tokenType, String accountType, Bundle options,
                IAmazonAccountAuthenticator authenticator) throws RemoteException {
            try {
                mSubAuthenticator.updateAuthToken(response, packageName, tokenType, accountType, options, authenticator);
            } catch (RuntimeException e) {
                Log.e(TAG, mInvokedPackageName + " caused the following exception in its updateAuthToken implementation", e);
            }
        };
    }
}
