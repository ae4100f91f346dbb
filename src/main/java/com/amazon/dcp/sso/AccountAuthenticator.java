/*
 * Implements the platform account authenticator for this account type by turning AccountManager
 * requests into registrar calls, sub-authenticator calls, sign-in activities and user-data reads.
 * Add-account requests go onto a single-thread executor and run addAccountInner, which picks a
 * registration type from the options. That type either yields a sign-in intent or binds a
 * registrar whose callback creates the account with encrypted device tokens. Auth-token and
 * credential-update requests are first checked against existing accounts, then answered from user
 * data, through the registrar, or by the two SubAuthenticatorCredentialsAction objects. Account
 * adds and removals are broadcast under a permission, and onBind and onUnbind keep the
 * sub-authenticator registry rescanned while the service is bound.
 */
package com.amazon.dcp.sso;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.amazon.dcp.R;
import com.amazon.dcp.framework.AsyncToSyncAdapter;
import com.amazon.dcp.framework.TrustedPackageManager;
import com.amazon.dcp.metrics.MetricsTimer;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The platform calls the abstract methods with AccountAuthenticatorResponse objects; most
 * overrides wrap that object in an AccountAuthenticatorResponseWrapper and delegate to an overload
 * that takes the wrapper. Results then come back through the wrapper, and a method returns null
 * whenever its answer is delivered later rather than returned.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Token type fetched through TokenCache right after a primary account is created; its value is
     * stored as that account's device email.
     */
    static final String TOKEN_TYPE_DEVICE_EMAIL = "com.amazon.kindle.tokens.email";

    static final String TAG = AccountAuthenticator.class.getName();
    /**
     * Static, so add-account work from every instance in the process shares one worker thread,
     * which runs queued tasks one after another in submission order.
     */
    private static final ExecutorService ADD_ACCOUNT_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    final Context mContext;
    final AccountManagerWrapper mAccountMan;
    private final SubAuthenticatorRegistry mRegistry;
    final AmazonAccountManager mAmazonAccountManager;
    /**
     * Non-null only between onBind and onUnbind; onBind checks it to avoid registering a second
     * receiver.
     */
    private BroadcastReceiver mPackageNotificationReceiver;
    /**
     * Drive the sub-authenticator calls for getAuthToken and for updateCredentials outside the
     * device-token prefix; the six-argument constructor builds them, the eight-argument one takes
     * them ready-made.
     */
    private final SubAuthenticatorCredentialsAction mGetAuthTokenAction;
    private final SubAuthenticatorCredentialsAction mUpdateAuthTokenAction;
    /**
     * Handed to each BoundAccountRegistrarCaller; getActivities builds its own
     * TrustedPackageManager instead of using this one.
     */
    private final TrustedPackageManager mTrustedPackageManger;
    private final DeregisterAccount mDeregisterAccount;

    /**
     * enum of how we can register with this class.
     */
    public enum RegistrationType {
        /**
         * addAccountInner chooses one of these from the options bundle, and WITH_INTENT is the
         * fallback when options are null or match none of the other checks.
         */
        WITH_LOGIN_CREDENTIALS("LoginCredentials"),
        WITH_DEVICE_SECRET("DeviceSecret"),
        WITH_EXPLICIT_URL("ExplicitUrl"),
        WITH_INTENT("ExternalUI"),
        FROM_ATMAIN("ATMain");

        private final String mName;

        RegistrationType(final String name) {
            mName = name;
        }

        /**
         * @return returns the name associated with the registration type.
         */
        public String getName() {
            // Returns the short label fixed by the constant's constructor argument, e.g.
            // "DeviceSecret" for WITH_DEVICE_SECRET.
            return mName;
        }
    }

    /**
     * Builds the default collaborators from the context and leaves creation of the two credential
     * actions to the six-argument constructor.
     */
    public AccountAuthenticator(final Context context) {
        this(context,
             new SubAuthenticatorRegistry(context),
             AccountManagerWrapper.get(context),
             new AmazonAccountManager(context), new TrustedPackageManager(context),
             new DeregisterAccount(context));
    }

    /**
     * Accepts both credential actions as arguments, so a caller can supply its own getAuthToken
     * and updateCredentials behaviour instead of the sub-authenticator defaults.
     */
    AccountAuthenticator(final Context context, final SubAuthenticatorRegistry registry,
                         final AccountManagerWrapper accountManager,
                         final AmazonAccountManager amznAccountManager,
                         final TrustedPackageManager trustedPackageManger,
                         final SubAuthenticatorCredentialsAction getAuthTokenAction,
                         final SubAuthenticatorCredentialsAction updateAuthTokenAction,
                         final DeregisterAccount deregisterAccount) {
        super(context);
        mContext = context;
        mDeregisterAccount = deregisterAccount;
        mRegistry = registry;
        mAccountMan = accountManager;
        mAmazonAccountManager = amznAccountManager;
        mTrustedPackageManger = trustedPackageManger;
        mGetAuthTokenAction = getAuthTokenAction;
        mUpdateAuthTokenAction = updateAuthTokenAction;
    }

    /**
     * Builds the two credential actions as inline subclasses that differ only in the action name
     * given to the base class, the ISubAuthenticator method they call and the SSOMetrics family
     * they report to.
     */
    AccountAuthenticator(final Context context, final SubAuthenticatorRegistry registry,
                         final AccountManagerWrapper accountManager,
                         final AmazonAccountManager amznAccountManager,
                         final TrustedPackageManager trustedPackageManger,
                         final DeregisterAccount deregisterAccount) {
        super(context);
        mContext = context;
        mDeregisterAccount = deregisterAccount;
        mRegistry = registry;
        mAccountMan = accountManager;
        mAmazonAccountManager = amznAccountManager;
        mTrustedPackageManger = trustedPackageManger;

        // The action name is handed to the base class; doAction logs mActionName together with the
        // package id and token type.
        mGetAuthTokenAction = new SubAuthenticatorCredentialsAction(mContext, mRegistry, mAccountMan, "getAuthToken") {
            @Override public void doAction(final ISubAuthenticator authenticator, final String pkgId, final String authTokenType,
                    final Account account, final Bundle options, final ISubAuthenticatorResponse response, final IAmazonAccountAuthenticator callback)
                    throws RemoteException {
                Log.i(TAG, String.format("%s: Calling %s for type: %s", pkgId, mActionName, authTokenType));
                // The Account is split into type and name because the sub-authenticator call takes
                // them as separate strings; response and callback carry the outcome back through
                // the base class.
                authenticator.getAuthToken(response, account.type, account.name, authTokenType, options, callback);
            }
            // The overridden hooks send success, both kinds of failure, request timing and success
            // timing to the getAuthToken family of SSOMetrics calls.
            @Override protected void reportSuccessMetric(final String packageName) {
                SSOMetrics.getAuthTokenSuccess(packageName);
            }
            @Override protected void reportFailureMetric(final String packageName, final SSOMetrics.CredentialActionFailureReason reason) {
                SSOMetrics.getAuthTokenFailure(packageName, reason);
            }
            @Override protected void reportFailureMetric(final String packageName, final SSOMetrics.AccountManagerFailure reason) {
                SSOMetrics.getAuthTokenFailure(packageName, reason);
            }
            @Override protected MetricsTimer getRequestTimer(final String packageName) {
                return SSOMetrics.getAuthTokenTimer(packageName);
            }
            @Override protected MetricsTimer getRequestSuccessTimer(final String packageName) {
                return SSOMetrics.getAuthTokenSuccessTimer(packageName);
            }
        };
        // Mirrors the getAuthToken action, but doAction calls updateAuthToken and the metrics go
        // to the updateCredentials family.
        mUpdateAuthTokenAction = new SubAuthenticatorCredentialsAction(mContext, mRegistry, mAccountMan, "updateCredentials") {

            @Override public void doAction(final ISubAuthenticator authenticator, final String pkgId, final String authTokenType,
                    final Account account, final Bundle options, final ISubAuthenticatorResponse response, final IAmazonAccountAuthenticator callback)
                    throws RemoteException {
                Log.i(TAG, String.format("%s: Calling %s for type: %s", pkgId, mActionName, authTokenType));
                // Same argument split as the getAuthToken action; only the remote method differs.
                authenticator.updateAuthToken(response, account.type, account.name, authTokenType, options, callback);
            }

            @Override protected void reportSuccessMetric(final String packageName) {
                SSOMetrics.updateCredentialsSuccess(packageName);
            }
            @Override protected void reportFailureMetric(final String packageName, final SSOMetrics.CredentialActionFailureReason reason) {
                SSOMetrics.updateCredentialsFailure(packageName, reason);
            }
            @Override protected void reportFailureMetric(final String packageName, final SSOMetrics.AccountManagerFailure reason) {
                SSOMetrics.updateCredentialsFailure(packageName, reason);
            }
            @Override protected MetricsTimer getRequestTimer(final String packageName) {
                return SSOMetrics.updateCredentialsTimer(packageName);
            }
            @Override protected MetricsTimer getRequestSuccessTimer(final String packageName) {
                return SSOMetrics.updateCredentialsSuccessTimer(packageName);
            }
        };
    }

    /**
     * Platform entry point that runs the queued add through an AsyncToSyncAdapter and returns the
     * captured outcome. A WITH_INTENT request yields the sign-in intent bundle; other paths yield
     * the bundle given to onResult, or an error bundle built from onError's code and message.
     */
    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response,
            final String accountType, final String authTokenType, final String[] requiredFeatures,
            final Bundle options) throws NetworkErrorException {

        Log.i(TAG, "addAccount:" + accountType);
        // Since API 24 the platform answers a null return at once with "null bundle returned", so
        // this entry waits for the queued request's outcome and returns it (an error as its codes).
        final Bundle[] outcome = new Bundle[1];
        // The outcome lives in a one-element array because the anonymous wrapper methods can only
        // write through a final reference. The wrapper keeps the platform response as its inner
        // object, but its overrides capture the result locally instead of answering that response.
        new AsyncToSyncAdapter() {
            @Override protected void startAsyncOperation() {
                addAccount(new AccountAuthenticatorResponseWrapper(response) {
                    @Override
                    public void onResult(Bundle result) {
                        // The bundle is stored before asyncOperationComplete, so it is in place by
                        // the time the code after run() reads it.
                        outcome[0] = result;
                        asyncOperationComplete();
                    }
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // Builds the error bundle from the standard KEY_ERROR_CODE and
                        // KEY_ERROR_MESSAGE keys, so an error reaches the caller through the
                        // return value.
                        outcome[0] = new Bundle();
                        outcome[0].putInt(AccountManager.KEY_ERROR_CODE, errorCode);
                        outcome[0].putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
                        asyncOperationComplete();
                    }
                }, accountType, authTokenType, requiredFeatures, options);
            }
        }.run();
        // Null if neither wrapper callback fired before run() returned.
        return outcome[0];
    }

    /**
     * This method adds an account. It will use many different ways to add an
     * account depending on the arguments passed in.
     */
    public Bundle addAccount(final AccountAuthenticatorResponseWrapper response,
                             final String accountType, final String authTokenType, final String[] requiredFeatures,
                             final Bundle options) {
        // Every request goes through the shared executor, so this overload returns null and the
        // outcome arrives on response.
        return queueAddAccountRequest(response, accountType, authTokenType, requiredFeatures, options);
    }

    /**
     * Makes a call everything necessary to add an account.
     * @param response The response to the add account request.
     * @param accountType The type of account to add.
     * @param authTokenType Default type of auth token to return.
     * @param requiredFeatures The features that this account must have.
     * @param options Options to determine add account config.
     * @return Bundle Returns a bundle of result data when this call is
     *                synchronous, or null when the result is
     *                communicated to the caller via the response.
     */
    @SuppressWarnings("deprecation")
    protected Bundle addAccountInner(final AccountAuthenticatorResponseWrapper response,
                             final String accountType, final String authTokenType, final String[] requiredFeatures,
                             final Bundle options) {

        Log.v(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

        // Checks run in a fixed priority: name plus password first, then the device-secret flag,
        // then the update-credentials flag, then the ATMain key. For example, a bundle holding
        // KEY_ACCOUNT_NAME, KEY_PASSWORD and the device-secret flag becomes
        // WITH_LOGIN_CREDENTIALS, while a bundle holding only KEY_ACCOUNT_NAME and no flags stays
        // WITH_INTENT.
        RegistrationType type = RegistrationType.WITH_INTENT;
        if (options != null) {
            if (options.containsKey(AccountManager.KEY_ACCOUNT_NAME)
                    && options.containsKey(AccountManager.KEY_PASSWORD)) {
                type = RegistrationType.WITH_LOGIN_CREDENTIALS;
            } else if (options.getBoolean("com.amazon.dcp.sso.AddAccountUsingDeviceSecret", false)) {
                type = RegistrationType.WITH_DEVICE_SECRET;
            } else if (options.getBoolean("com.amazon.dcp.sso.RegisterViaUpdateCreds", false)) {
                type = RegistrationType.WITH_EXPLICIT_URL;
            } else if (options.containsKey("com.amazon.dcp.sso.AddAccount.options.ATMain")) {
                type = RegistrationType.FROM_ATMAIN;
            }
        }


        // WITH_INTENT is kept out of this block because its token type travels to the sign-in
        // activity as an extra. The nested call below passes no token type, so it falls into the
        // else branch and this block runs once per request.
        if ((authTokenType != null) && (type != RegistrationType.WITH_INTENT)) {
            // if authTokenType is non-null then they want to get an auth token
            // once the account is added.

            Log.v(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
            Log.i(TAG, String.format("authTokenType = %s, will get auth token after", authTokenType));

            // The auth-token path adds the account with a null authTokenType, then requests the
            // token for the resulting account. Every outcome ends in exactly one response.onResult
            // or response.onError.
            AccountManagerCallback<Bundle> addAccountAndGetAuthTokenCallback = new AccountManagerCallback<Bundle>() {
                /**
                 * Requests the auth token once the account has been added, or reports the
                 * add-account result or error to the response.
                 */
                @Override
                @SuppressWarnings("deprecation"/* for Account */)
                public void run(final AccountManagerFuture<Bundle> innerFromFuture) {

                    // An errorCode of -1 means no error; any caught exception replaces it with an
                    // AccountManager code and clears innerResult, so only the error is reported.
                    Bundle innerResult = null;
                    String errorMessage = null;
                    int errorCode = -1;

                    try {
                        // Here the future comes from completedFuture, so getResult returns the
                        // nested bundle at once. A result carrying KEY_ACCOUNT_NAME counts as a
                        // successful add.
                        innerResult = innerFromFuture.getResult();
                        if (innerResult.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {

                            Log.i(TAG, String.format("addAccountAndGetAuthToken: Successful, getting auth token for %s",
                                                     authTokenType));

                            // The account is rebuilt from the add result's name and type, so the
                            // token request targets the account that was just created.
                            Account account = new Account(innerResult.getString(AccountManager.KEY_ACCOUNT_NAME),
                                                          innerResult.getString(AccountManager.KEY_ACCOUNT_TYPE));

                            Log.v(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

                            AccountManagerCallback<Bundle> getAuthTokenCallback = new AccountManagerCallback<Bundle>() {
                                /**
                                 * Strips the auth token from the getAuthToken result and passes the
                                 * result, or the error, on to the response.
                                 *
                                 * @param tokenFuture
                                 *   Future from the internal getAuthToken call
                                 */
                                @Override
                                public void run(final AccountManagerFuture<Bundle> tokenFuture) {

                                    // Uses the same -1 sentinel scheme as the outer callback,
                                    // applied to the token request's outcome.
                                    Bundle tokenBundle = null;
                                    String tokenErrorMessage = null;
                                    int tokenErrorCode = -1;

                                    try {
                                        tokenBundle = tokenFuture.getResult();
                                        // When a token is present it is removed, and the caller
                                        // gets the rest of the getAuthToken bundle. A bundle
                                        // without KEY_AUTHTOKEN is still passed on unchanged
                                        // through onResult below.
                                        if (tokenBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {

                                            Log.i(TAG, "internalGetAuthToken: Successful, " +
                                                       "stripping auth token from response");

                                            // strip out the auth token.
                                            tokenBundle.remove(AccountManager.KEY_AUTHTOKEN);
                                        } else {
                                            // A KEY_INTENT here is only logged and is not
                                            // launched.
                                            if (tokenBundle.containsKey(AccountManager.KEY_INTENT)) {
                                                Log.e(TAG, "internalGetAuthToken: Got unexpected intent!");
                                            }
                                            Log.i(TAG,
                                                  "internalGetAuthToken: Not successful, failing " +
                                                  "original addAccount call");
                                        }
                                    } catch (final IllegalArgumentException ex) {
                                        tokenErrorMessage = ex.getMessage();
                                        tokenErrorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
                                    } catch (final OperationCanceledException ex) {
                                        tokenErrorMessage = ex.getMessage();
                                        tokenErrorCode = AccountManager.ERROR_CODE_CANCELED;
                                    } catch (final AuthenticatorException ex) {
                                        tokenErrorMessage = ex.getMessage();
                                        tokenErrorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
                                    } catch (final IOException ex) {
                                        tokenErrorMessage = ex.getMessage();
                                        tokenErrorCode = AccountManager.ERROR_CODE_NETWORK_ERROR;
                                    }

                                    // A null bundle with no caught exception is reported as
                                    // UNSUPPORTED_OPERATION rather than passed to onResult.
                                    if ((tokenErrorCode == -1) && (tokenBundle == null)) {
                                        tokenErrorMessage = "Unhandled exception, null innerResult";
                                        tokenErrorCode = AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION;
                                    }

                                    // The response is answered before logging. The "<null>"
                                    // substitute applies only to the log line, after onError has
                                    // already received the original message.
                                    if (tokenErrorCode != -1) {
                                        response.onError(tokenErrorCode, tokenErrorMessage);
                                        if (tokenErrorMessage == null) {
                                            tokenErrorMessage = "<null>";
                                        }
                                        Log.e(TAG, String.format("internalGetAuthToken: "
                                                                 + " Error:  code = %d, msg = \"%s\"",
                                                                tokenErrorCode,
                                                                tokenErrorMessage));

                                    } else {
                                        response.onResult(tokenBundle);
                                    }

                               }
                            };


                            // The result is delivered asynchronously to the callback.
                            mAccountMan.getAuthToken(account, authTokenType, null, null,
                                                     getAuthTokenCallback, null);
                            // Returning here leaves the outer response to the token callback; the
                            // code after the try block runs only when no token request was issued.
                            return;

                        } else {
                            // An add result without an account name skips the token step but is
                            // still forwarded unchanged through onResult below, so a registration
                            // error code inside it reaches the caller.
                            if (innerResult.containsKey(AccountManager.KEY_INTENT)) {
                                Log.e(TAG, "addAccountAndGetAuthToken: Got unexpected intent!");
                            }
                            Log.i(TAG, String.format("addAccountAndGetAuthToken: Not successful,"
                                                     + " skipping get auth token for %s",
                                                     authTokenType));
                        }
                    } catch (final OperationCanceledException ex) {
                        errorMessage = ex.getMessage();
                        innerResult = null;
                        errorCode = AccountManager.ERROR_CODE_CANCELED;
                    } catch (final AuthenticatorException ex) {
                        errorMessage = ex.getMessage();
                        innerResult = null;
                        errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
                    } catch (final IOException ex) {
                        errorMessage = ex.getMessage();
                        innerResult = null;
                        errorCode = AccountManager.ERROR_CODE_NETWORK_ERROR;
                    }

                    // When no token request was issued, this hands the add-account outcome to
                    // exactly one of onError or onResult.
                    if (errorCode != -1) {
                        response.onError(errorCode, errorMessage);
                        Log.e(TAG, String.format("addAccountAndGetAuthToken: "
                                                 + " Error:  code = %d, msg = \"%s\"",
                                                 errorCode,
                                                 errorMessage));

                    } else {
                        response.onResult(innerResult);
                    }

                }
            };

            // The options bundle is forwarded as given, so the flags that chose the registration
            // type above also steer the nested add.
            // The nested add runs inline on this executor thread. Going through AccountManager
            // would queue it behind this task.
            Bundle nestedResult = addAccountInner(new AccountAuthenticatorResponseWrapper(response.getInner()) {
                // Wraps the same inner platform response, but its onResult feeds the outer
                // callback instead of answering directly, while an error from the nested add skips
                // the token step and goes straight to the caller.
                @Override
                public void onResult(final Bundle result) {
                    // completedFuture adapts the bundle to an AccountManagerFuture, so the
                    // callback written for futures runs synchronously on this thread.
                    addAccountAndGetAuthTokenCallback.run(completedFuture(result));
                }
                @Override
                public void onError(final int errorCode, final String errorMessage) {
                    response.onError(errorCode, errorMessage);
                }
            }, accountType, null, null, options);
            // A bundle returned directly goes through the same callback, so synchronous and
            // asynchronous nested outcomes are handled alike.
            if (nestedResult != null) {
                addAccountAndGetAuthTokenCallback.run(completedFuture(nestedResult));
            }

            // On this path the answer always arrives through response.
            return null;

        } else {

            // The timer starts here and stops in callerResponse's onResult or onError, so it
            // measures from type selection until registration reports back.
            MetricsTimer registrationTimer = SSOMetrics.getRegistrationTimer(type);
            registrationTimer.start();

            // Copied into a final local because the anonymous wrapper below captures it, and type
            // itself is reassigned above.
            final RegistrationType regType = type;
            // No auth type has been asked for so this is just a simple add account.
            //
            AccountAuthenticatorResponseWrapper callerResponse = new AccountAuthenticatorResponseWrapper(response.getInner()) {
                // Metrics and the account-added broadcast happen before the result is passed to
                // the original response, so the broadcast goes out before the caller sees the
                // result.
                @Override public void onResult(final Bundle result){
                    boolean registrationSuccessful = false;
                    // Success needs both KEY_ACCOUNT_NAME and KEY_ACCOUNT_TYPE; registrar failures
                    // arrive here as onResult bundles that carry only an error code.
                    if (result.containsKey(AccountManager.KEY_ACCOUNT_NAME) && result.containsKey(AccountManager.KEY_ACCOUNT_TYPE)){
                        registrationSuccessful = true;

                        //the result is not null and we have an account.
                        Account account = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME),
                                                      result.getString(AccountManager.KEY_ACCOUNT_TYPE));

                        // Secondary and primary accounts are announced with different broadcast
                        // actions.
                        if (mAmazonAccountManager.isSecondaryAmazonAccount(account)) {
                            commonAccountChangedNotification(account, "com.amazon.dcp.sso.action.secondary.account.added");
                        }
                        else {
                            commonAccountChangedNotification(account, "com.amazon.dcp.sso.action.account.added");
                        }

                        SSOMetrics.registrationSuccess(regType);
                    }

                    // An absent error code is recorded as UNRECOGNIZED through the getInt default,
                    // and a value with no matching constant is recorded as UNRECOGNIZED through
                    // fromValue's fallback. Example: a bundle holding
                    // ACCOUNT_ALREADY_EXISTS.value() is recorded as ACCOUNT_ALREADY_EXISTS.
                    if (!registrationSuccessful) {
                        //look to see if an error was being send back
                        int errCode = result.getInt("com.amazon.dcp.sso.ErrorCode",
                                AccountConstants.RegistrationError.UNRECOGNIZED.value());

                        SSOMetrics.registrationFailure(regType, AccountConstants.RegistrationError.fromValue(errCode,
                                AccountConstants.RegistrationError.UNRECOGNIZED));
                    }

                    registrationTimer.stop();

                    //pass through the response from registration.
                    response.onResult(result);
                }

                // Platform-level errors are mapped from the AccountManager error code to an
                // AccountManagerFailure for metrics, then passed on unchanged.
                @Override
                public void onError(final int errorCode, final String errorMessage) {
                    SSOMetrics.AccountManagerFailure error = SSOMetrics.AccountManagerFailure.getFromAccountManagerErrorCode(errorCode);
                    SSOMetrics.registrationFailure(regType, error);

                    registrationTimer.stop();

                    response.onError(errorCode, errorMessage);
                }
            };

            // WITH_INTENT returns a bundle synchronously (or null after an error); the default
            // branch returns null on every path and answers through callerResponse later.
            switch (type) {
            case WITH_INTENT:
                Log.v(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                Bundle result = new Bundle();
                // createTrustedIntent returns null when no activity handles the add-account
                // action. That case goes through callerResponse.onError, which also records the
                // failure and stops the timer.
                Intent intent = createTrustedIntent("com.amazon.dcp.sso.AddAccount");

                if (intent == null) {
                    Log.e(TAG, "Failed to locate an activity containing the sign-in UI");
                    callerResponse.onError(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION,
                                           "Failed to locate an activity containing the sign-in UI");
                    return null;
                }
                // The extra holds the inner platform response rather than callerResponse, so a
                // reply sent through it bypasses callerResponse's metric and broadcast overrides.
                // The original add-account arguments ride along as further extras.
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                                callerResponse.getInner());
                intent.putExtra("com.amazon.dcp.sso.addAccountParameters.authTokenType",
                                authTokenType);
                intent.putExtra("com.amazon.dcp.sso.addAccountParameters.requiredFeatures",
                                requiredFeatures);
                intent.putExtra("com.amazon.dcp.sso.addAccountParameters.options", options);

                // The intent is returned under KEY_INTENT; queueAddAccountRequest forwards this
                // bundle to the outer response, and the platform entry point returns it.
                result.putParcelable(AccountManager.KEY_INTENT, intent);
                return result;

            default:
                // Allow null options to map to an empty bundle.
                final Bundle theOptions = (options != null) ? options : new Bundle();

                // Registrar callback: success builds and stores the account, while failure turns
                // the registrar's error into an error-code bundle.
                final IAccountRegistrarResponse.Stub accountRegistrarResponse = new IAccountRegistrarResponse.Stub() {
                    @SuppressWarnings("deprecation")
                    // for Account
                    @Override
                    public void success(final String accountType, final String accountName,
                                        final Bundle businessLogicUseOnlyUserData)
                                                throws RemoteException {
                        // Without user data there is nothing to store, so the add fails with
                        // BAD_ARGUMENTS before any account is created.
                        if (businessLogicUseOnlyUserData == null) {
                            Log.e(TAG, "No userdata returned. The account cannot be created.");
                            callerResponse
                                    .onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
                                             "No userdata given. Cannot construct an account");
                        } else {
                            // When hasAmazonAccount reports an existing account, the new account's
                            // user data gets the secondary property set to "true".
                            boolean multiAccountEnabledDeviceOnly = mAmazonAccountManager.hasAmazonAccount();
                            if (multiAccountEnabledDeviceOnly) {
                                businessLogicUseOnlyUserData
                                        .putString("com.amazon.dcp.sso.property.secondary", "true");
                            }

                            // A fresh key is generated for each account and stored in the same
                            // user data, so each account's device tokens are encrypted under their
                            // own key.
                            String key = AESCipher.generateAesSecureStorageKey();
                            businessLogicUseOnlyUserData.putString("com.amazon.dcp.sso.property.encryptKey",key);

                            businessLogicUseOnlyUserData.putString(
                                                    "com.amazon.dcp.sso.property.account.UUID",
                                                    UUID.randomUUID().toString());

                            // The account is not in AccountManager yet, so the encryptor is built
                            // without a manager or account, and its key lookup is overridden to
                            // decode the key just generated.
                            final AccountTokenEncryptor encryptor = new AccountTokenEncryptor(null,
                                                                                              null) {
                                @Override
                                protected byte[] getEncryptionKey() {
                                    return Base64.decode(key, Base64.DEFAULT);
                                }
                            };

                            // Only keys that isADeviceEncryptedToken accepts are replaced by their
                            // encrypted form. The property entries added above, such as the
                            // encryption key, the UUID and the secondary flag, do not match the
                            // xmain type or the device-token prefix, so they stay plain.
                            Iterator<String> tokens = businessLogicUseOnlyUserData.keySet().iterator();
                            while (tokens.hasNext()) {
                                String name = tokens.next();
                                if(isADeviceEncryptedToken(name)) {
                                    businessLogicUseOnlyUserData.putString(name,
                                            encryptToken(businessLogicUseOnlyUserData.getString(name), encryptor));
                                }
                            }

                            Account account = new Account(accountName, accountType);

                            // The password is null, so all state, including the encrypted tokens,
                            // lives in user data. A false return is reported as
                            // ACCOUNT_ALREADY_EXISTS through onResult.
                            boolean success = mAccountMan.addAccountExplicitly(account,
                                    null,
                                    businessLogicUseOnlyUserData);

                            if (success) {
                                // The success bundle carries only the account name and type, which
                                // is exactly what callerResponse checks to count the registration
                                // as successful.
                                Bundle result = createSuccessBundleFromAccount(account);
                                //Store the device name
                                String deviceName = businessLogicUseOnlyUserData.getString("com.amazon.dcp.sso.property.devicename");
                                AmazonAccountPropertyService.storeDeviceName(AccountAuthenticator.this.mContext,
                                        account, deviceName);
                                // A secondary account is answered at once. A primary account is
                                // answered by fetchDeviceEmailToken with the same bundle, whether
                                // or not the email fetch succeeds.
                                if(mAmazonAccountManager.isSecondaryAmazonAccount(account)){
                                    callerResponse.onResult(result);
                                }
                                else{
                                    //Only fetch the device email token for the primary account
                                    fetchDeviceEmailToken(account, callerResponse, result);
                                }
                            } else {
                                // Creation failure is sent as a result bundle with a registration
                                // error code, not through onError, so metrics record it as a
                                // RegistrationError.
                                Bundle result = new Bundle();
                                result.putInt("com.amazon.dcp.sso.ErrorCode",
                                              AccountConstants.RegistrationError.ACCOUNT_ALREADY_EXISTS.value());
                                callerResponse.onResult(result);
                            }
                        }
                    }

                    // Registrar failures also go through onResult with the registrar's code, so
                    // callerResponse records them as a registration failure with that code.
                    @Override
                    public void failure(final int error) throws RemoteException {
                        Bundle result = new Bundle();
                        result.putInt("com.amazon.dcp.sso.ErrorCode", error);
                        callerResponse.onResult(result);
                    }
                };


                // When an account already exists, a device-secret request succeeds at once with
                // that account and no registrar is bound. Other registration types bind the
                // registrar even when an account exists.
                final Account cachedAccount = mAmazonAccountManager.getAmazonAccount();
                if ((cachedAccount != null)
                        && theOptions.getBoolean("com.amazon.dcp.sso.AddAccountUsingDeviceSecret", false)) {
                    Log.i(TAG, "Already registered. Returning success for register via device secret");
                    result = createSuccessBundleFromAccount(cachedAccount);
                    callerResponse.onResult(result);
                    return null;
                }

                // The registrar gets the options as given, or an empty bundle, and answers later
                // through accountRegistrarResponse.
                BoundAccountRegistrarCaller boundRegistar = new BoundAccountRegistrarCaller(mContext,
                        accountRegistrarResponse, mTrustedPackageManger);
                boundRegistar.register(theOptions);

                return null;
            }
        }
    }

    /**
     * Builds the minimal success bundle of type and name, which callerResponse and the auth-token
     * path's KEY_ACCOUNT_NAME check both recognise.
     */
    final Bundle createSuccessBundleFromAccount(Account account){
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        return result;
    }

    /**
     * Wraps a bundle in an already-finished future: cancel always fails, isDone is always true,
     * and both getResult forms return the bundle at once, ignoring any timeout.
     */
    private static AccountManagerFuture<Bundle> completedFuture(final Bundle result) {
        return new AccountManagerFuture<Bundle>() {
            @Override public boolean cancel(final boolean mayInterruptIfRunning) { return false; }
            @Override public boolean isCancelled() { return false; }
            @Override public boolean isDone() { return true; }
            @Override public Bundle getResult() { return result; }
            @Override public Bundle getResult(final long timeout, final TimeUnit unit) { return result; }
        };
    }

    /**
     * If the registration success occurs we need to fetch the device email. After this retrieval is
     * completed regardless of success or failure we return the result.
     *
     * @param account account to retrieve the token for
     * @param callerResponse the caller response to return upon success
     * @param result the result of the add account.
     */
    protected void fetchDeviceEmailToken(final Account account,
            final AccountAuthenticatorResponseWrapper callerResponse, final Bundle result) {
        // Each call gets a new TokenCache for the account through the overridable createTokenCache
        // factory.
        final TokenCache tokenCache = createTokenCache(account);
        final TokenCache.Listener tokenCacheListener = new TokenCache.Listener() {
            @Override
            public void success() {
                // Only this path stores the email, and it reads the token from the same TokenCache
                // instance that fetched it.
                final String deviceEmail = tokenCache.getToken(TOKEN_TYPE_DEVICE_EMAIL);
                storeDeviceEmail(deviceEmail, account);
                callerResponse.onResult(result);
            }

            // Both failure overloads only log and then complete the add with the original result,
            // so a failed email fetch does not fail account creation.
            @Override
            public void failure(final String tokenType, final int errorCode,
                    final String errorMessage) {

                Log.e(TAG, "Failure retrieving the token " + tokenType);
                callerResponse.onResult(result);
            }

            @Override
            public void failure(final String tokenType, final Bundle innerResult) {
                Log.e(TAG, "Failure retrieving the token " + tokenType);
                callerResponse.onResult(result);
            }
        };
        // Requests a single token type, the device email.
        tokenCache.fetchTokens(new String[] { TOKEN_TYPE_DEVICE_EMAIL }, tokenCacheListener);
    }

    /**
     * Protected, so the storage call can be overridden.
     */
    protected void storeDeviceEmail(final String deviceEmail, final Account account) {
        AmazonAccountPropertyService.storeDeviceEmail(mContext, account, deviceEmail);
    }

    /**
     * Constructs a new token cache to allow the retrieval of tokens.
     *
     * @param account attached to the token
     * @return the new token cache
     */
    protected TokenCache createTokenCache(final Account account) {
        // Protected factory, so a different TokenCache can be supplied for an account.
        return new TokenCache(mContext, account);
    }

    /**
     * Returns an intent bundle for the confirm-credentials activity, or null after validateAccount
     * has already reported a missing account through the response.
     */
    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response,
            final Account account,
            final Bundle options)
                                    throws NetworkErrorException {
        Bundle result = null;

        if (!validateAccount(account, new AccountAuthenticatorResponseWrapper(response))) {
            result = null;
        } else {

            // add the xmain token to sendBack
            Intent intent = createTrustedIntent("com.amazon.dcp.sso.ConfirmCredential");
            result = new Bundle();
            // With no matching trusted activity, the confirmation is answered synchronously as
            // false rather than as an error.
            if (intent == null) {
                Log.e(TAG, "Failed to locate an activity containing the ConfirmCredential UI");
                result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
                return result;
            }
            // Caller options are copied first, so the xmain token extra and response extra set
            // afterwards win on any key clash.
            if (options != null) {
                intent.putExtras(options);
            }
            // Attaches the xmain cookie token stored for the account to the confirmation intent.
            intent.putExtra("com.amazon.dcp.sso.token.cookie.xmain", mAccountMan.peekProtectedToken(account, "com.amazon.dcp.sso.token.cookie.xmain"));
            // The literal keys "accountAuthenticatorResponse" and "intent" are the string values
            // of AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE and KEY_INTENT.
            intent.putExtra("accountAuthenticatorResponse", response);

            result.putParcelable("intent", intent);
        }
        return result;
    }

    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
        return editProperties(new AccountAuthenticatorResponseWrapper(response), accountType);
    }

    /**
     * Not supported: answers UNSUPPORTED_OPERATION through the response and returns null.
     */
    public Bundle editProperties(final AccountAuthenticatorResponseWrapper response, final String accountType) {

        onErrorUnsupportedOperation(response, "editProperties");
        return null;
    }

    /**
     * The error message is the localised resource string formatted with the operation name, such
     * as "editProperties".
     */
    private void onErrorUnsupportedOperation(final AccountAuthenticatorResponseWrapper response, final String operation) {
        Log.v(TAG, operation);
        response.onError(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, String.format(mContext
                .getString(R.string.ErrorUnsupportedAccountAuthenticatorOperation), operation));
    }

    /**
     * Once deregistration calls onResult, removal is allowed with true even when deregistration
     * itself failed; only its onError path refuses. Returns null because the answer is delivered
     * through the response.
     */
    @Override
    public Bundle getAccountRemovalAllowed(final AccountAuthenticatorResponse response, final Account account) {
        Log.v(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

        if (!validateAccount(account, new AccountAuthenticatorResponseWrapper(response))) {

            Log.e(TAG, "GetAccountRemovalAllowed: Invalid account");

        } else {

            // Deregistration is started with every sub-authenticator currently in the registry.
            mDeregisterAccount
                    .startDeregister(mRegistry.getSubAuthenticators(),
                            new DeregisterAccount.IDeregisterAccount() {

                                @Override
                                public void onResult(final Bundle requestResult) {
                                    if (requestResult.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                                        Log.i(TAG, "Device deregistration success");
                                    } else {
                                        Log.w(TAG, "Device deregistration failed");
                                    }

                                    // The removed broadcast is sent when removal is approved,
                                    // before the platform has removed the account, with a separate
                                    // action for secondary accounts.
                                    if (mAmazonAccountManager.isSecondaryAmazonAccount(account)) {
                                        commonAccountChangedNotification(account, "com.amazon.dcp.sso.action.secondary.account.removed");
                                    }
                                    else {
                                        commonAccountChangedNotification(account, "com.amazon.dcp.sso.action.account.removed");
                                    }

                                    Bundle result = new Bundle();
                                    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
                                    response.onResult(result);

                                }

                                @Override
                                public void onError(final int errorCode, final String errorMessage) {
                                    Log.e(TAG, String.format(
                                            "Device deregistration error: code = %d, msg = \"%s\"",
                                            errorCode, (errorMessage != null ? errorMessage
                                                    : "<null>")));
                                    response.onError(errorCode, errorMessage);
                                }
                            }, account);

            //Removing a primary account also removes its secondary accounts.
            Account[] removeAccts;
            // A secondary account yields an empty list, so nothing extra is removed for it. These
            // removals are issued right after startDeregister returns, without waiting for its
            // callback.
            if(mAmazonAccountManager.isSecondaryAmazonAccount(account)){
                //Single account to remove
                removeAccts = new Account[0];
            }
            else{
                removeAccts = mAmazonAccountManager.getSecondaryAmazonAccounts();
            }
            for(Account toRemove : removeAccts){
                mAccountMan.removeAccount(toRemove, null, null);
            }

        }

        return null;
    }

    @SuppressWarnings("PMD.OnlyOneReturn")
    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response,
            final Account account,
            final String authTokenType,
            final Bundle options)
                                    throws NetworkErrorException {
        Log.v(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        // Logs, then delegates to the wrapper overload.
        return getAuthToken(new AccountAuthenticatorResponseWrapper(response), account, authTokenType, options);
    }

    /**
     * Device-encrypted token types are answered synchronously from user data. Every other type
     * goes to the sub-authenticator action and returns null, with the result delivered later on
     * response.
     */
    public Bundle getAuthToken(final AccountAuthenticatorResponseWrapper response, final Account account,
                               final String authTokenType, final Bundle options) {
        if (!validateAccount(account, response)) {
            return null;
        } else {

            // These token types are answered from stored user data without contacting any
            // sub-authenticator.
            if(isADeviceEncryptedToken(authTokenType)) {
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                // read the token from the account's user data.
                result.putString(AccountManager.KEY_AUTHTOKEN, mAccountMan.getUserData(account, authTokenType));
                return result;
            }

            mGetAuthTokenAction.call(response, account, authTokenType, options);
            return null;
        }
    }

    /**
     * True for the exact xmain cookie type or for any type that starts with the device-token
     * prefix. Example: the xmain type and any type under the device prefix match, while any other
     * cookie type does not.
     */
    final boolean isADeviceEncryptedToken(String authTokenType) {
        return "com.amazon.dcp.sso.token.cookie.xmain".equals(authTokenType) || authTokenType.startsWith("com.amazon.dcp.sso.token.device");
    }

    /**
     * Returns null for every token type, so no label is ever provided.
     */
    @Override
    public String getAuthTokenLabel(final String authTokenType) {
        Log.v(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        // Not interested in implementing this.
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
            Account account,
            String[] features)
                                    throws NetworkErrorException {
        return hasFeatures(new AccountAuthenticatorResponseWrapper(response), account, features);
    }

    /**
     * Not supported: answers UNSUPPORTED_OPERATION through the response and returns null.
     */
    public Bundle hasFeatures(AccountAuthenticatorResponseWrapper response,
                                                 Account account,
                                                 String[] features){
        onErrorUnsupportedOperation(response, "hasFeatures");
        return null;
    }

    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response,
            final Account account,
            final String authTokenType,
            final Bundle options)
                                    throws NetworkErrorException {
        Log.v(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        return updateCredentials(new AccountAuthenticatorResponseWrapper(response), account, authTokenType, options);
    }

    /**
     * Only token types under the device-token prefix go through the registrar. The xmain type is
     * not under that prefix, so it takes the sub-authenticator route like any other type, and so
     * does a null type.
     */
    public Bundle updateCredentials(final AccountAuthenticatorResponseWrapper response, final Account account,
            final String authTokenType, final Bundle options) {
        if (!validateAccount(account, response)) {
            return null;
        } else {
            // Device tokens are updated through the account registrar and stored encrypted
            // in the account's user data.

            boolean needToEncryptTokens = (authTokenType != null)
                    && authTokenType.startsWith("com.amazon.dcp.sso.token.device");

            if(needToEncryptTokens){
                // Null options become an empty bundle before being sent to the registrar.
                final Bundle v = (options != null) ? options : new Bundle();
                final IAccountRegistrarResponse.Stub accountRegistrarResponse = new IAccountRegistrarResponse.Stub() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void success(final String accountType, final String accountName,
                                        final Bundle businessLogicUseOnlyUserData) throws RemoteException {
                        // The account is rebuilt from the registrar's reply rather than taken from
                        // the one passed to updateCredentials, and user data is written to the
                        // rebuilt account.
                        Account account1 = new Account(accountName, accountType);
                        if (businessLogicUseOnlyUserData != null) {
                            // Unlike the add path, this encryptor is built from the account
                            // manager and the existing account rather than from an overridden key.
                            final AccountTokenEncryptor encryptor = new AccountTokenEncryptor(mAccountMan.getAccountManager(), account1);

                            // Encrypt the user data
                            Iterator<String> iter = businessLogicUseOnlyUserData.keySet().iterator();
                            // All matching keys are encrypted before any user data is written, so
                            // no unencrypted device token is stored.
                            while(iter.hasNext()) {
                                String name = iter.next();
                                if(isADeviceEncryptedToken(name)) {
                                    businessLogicUseOnlyUserData.putString(name, encryptToken(
                                            businessLogicUseOnlyUserData.getString(name), encryptor));
                                }
                            }

                            // Add the userData to the existing account.
                            Iterator<String> i = businessLogicUseOnlyUserData.keySet().iterator();
                            // Every key in the reply, encrypted or not, is copied onto the
                            // account's user data.
                            while(i.hasNext()) {
                                String key = i.next();
                                mAccountMan.setUserData(account1, key, businessLogicUseOnlyUserData.getString(key));
                            }
                        }

                        // The returned token is read back from user data for the requested type;
                        // when the reply bundle is null, nothing is written and the previously
                        // stored value is returned.
                        Bundle result = new Bundle();
                        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                        //The returned token is read from the user data.
                        result.putString(AccountManager.KEY_AUTHTOKEN, mAccountMan.getUserData(account1, authTokenType));

                        response.onResult(result);
                    }

                    // A registrar failure is reported as a bundle with an "errorCode" entry
                    // through onResult rather than onError; "errorCode" is the string value of
                    // AccountManager.KEY_ERROR_CODE.
                    @Override
                    public void failure(final int error) throws RemoteException {
                        Bundle result = new Bundle();
                        result.putInt("errorCode", error);
                        response.onResult(result);
                    }
                };
                // The registrar answers asynchronously, so this branch returns null just like the
                // action branch.
                BoundAccountRegistrarCaller boundRegistar = new BoundAccountRegistrarCaller(mContext,
                        accountRegistrarResponse, mTrustedPackageManger);
                boundRegistar.updateCredentials(account, v);
            }
            else{
                // Non-device types, including null, are handed to the sub-authenticator update
                // action.
                mUpdateAuthTokenAction.call(response, account, authTokenType, options);
            }
            return null;
        }
    }

    /**
     * Protected hook around the encryptor, used by both the add path and the update path.
     */
    protected String encryptToken(final String authToken, final AccountTokenEncryptor accountTokenEncryptor) {
        return accountTokenEncryptor.encryptToken(authToken);
    }

    /**
     * Registers one package-change receiver per bind and rescans the registry at once and again on
     * each package add, change, removal or replacement.
     */
    public void onBind() {

        // A repeated call while bound returns early, so only one receiver is ever registered.
        if (mPackageNotificationReceiver != null) {
            return;
        }

        //
        // Register for all intent notifications for package changes to update the
        // list of sign-in packages that we support.
        //
        IntentFilter pkgFilter = new IntentFilter();
        pkgFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        pkgFilter.addDataScheme("package");

        mPackageNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG,  "Package changed");
                rescanRegistry();
            }
        };
        mContext.registerReceiver(mPackageNotificationReceiver, pkgFilter);

        // The immediate rescan picks up packages installed before the receiver existed.
        rescanRegistry();
    }

    /**
     * rescan runs under the registry's monitor because both onBind and the receiver call it,
     * possibly on different threads.
     */
    private void rescanRegistry() {

        //Lock so we don't rescan the registry from other threads.
        synchronized(mRegistry) {
            mRegistry.rescan();
        }
    }

    /**
     * Expects a prior onBind; clearing the field lets a later onBind register a fresh receiver.
     */
    public void onUnbind() {
        mContext.unregisterReceiver(mPackageNotificationReceiver);
        mPackageNotificationReceiver = null;
    }

    /**
     * Handles broadcasting the event that an account has changed.
     *
     * @param account
     *          The account that changed
     * @param packageEvent
     *          The broadcast action
     */
    final void commonAccountChangedNotification(Account account, String packageEvent) {
        // The broadcast carries the account name and type as extras and reaches only receivers
        // that hold the account-changed permission.
        final Intent intent = new Intent(packageEvent);
        intent.putExtra("com.amazon.dcp.sso.extra.account.name", account.name);
        intent.putExtra("com.amazon.dcp.sso.extra.account.type", account.type);
        mContext.sendBroadcast(intent, "com.amazon.dcp.sso.permission.account.changed");
    }

    /**
     *  Checks whether the account is usable.
     *
     *  @param account
     *      Account to validate
     *  @param response
     *      The error with response, if any, of the validation
     *
     *  @return True if the account is usable, false if and error occurs.
     */
    protected boolean validateAccount(final Account account,
            final AccountAuthenticatorResponseWrapper response) {

        // Existence is checked by name only, and the account's type is not compared. A failed
        // check has already answered the response with BAD_ARGUMENTS, so callers just return null.
        boolean revToUse = true;

        if ((account == null) || !mAmazonAccountManager.hasAmazonAccountWithName(account.name)) {
            response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
                             "The provided account does not exist");
            revToUse = false;
        }

        return revToUse;
    }

    /**
     * Returns an intent for the given action, bound to the trusted activity that handles it.
     *
     * @param dcpAction
     *          Action for application to use, must exist in one of the trusted apps
     * @return Null if there is no trusted app that contains the action, else an intent
     *         whose component is that app's activity.
     */
    @SuppressWarnings("PMD.ExcessiveMethodLength")
    private Intent createTrustedIntent(final String dcpAction) {
        // Resolves the action through TrustedPackageManager and binds the intent to one concrete
        // activity.
        Intent trustedIntent = null;
        Intent dpcIntent = new Intent(dcpAction);
        // Gets the intent filter that matches the intent
        List<ResolveInfo> list = getActivities(dpcIntent);
        ActivityInfo activityInfo = null;

        // Scans matches in the order returned and stops at the first activity outside the excluded
        // register-client package. If every match is in that package, the last one examined is
        // used; an empty list leaves activityInfo null.
        for (ResolveInfo resolveInfo : list) {
            activityInfo = resolveInfo.activityInfo;
            if (!"com.amazon.registerclient".equals(activityInfo.packageName)) {
                break;
            }
        }

        // Setting the component makes the intent explicit, so it starts exactly the chosen
        // activity.
        if (activityInfo != null) {
            dpcIntent.setComponent(new ComponentName(activityInfo.packageName,
                                                     activityInfo.name));
            trustedIntent = dpcIntent;
        }

        return trustedIntent;
    }

    /**
     * Protected lookup that builds a new TrustedPackageManager on each call and passes no query
     * flags.
     */
    protected List<ResolveInfo> getActivities(final Intent dpcIntent) {
        final TrustedPackageManager packageManager = new TrustedPackageManager(mContext);
        return packageManager.queryIntentActivities(dpcIntent, 0);
    }

    /**
     * Helper to serialize all add account requests on a single-thread executor.
     *
     * @param outerResponse
     *     Response to the request
     * @param accountType
     *     AccountType for the new account
     * @param authTokenType
     *     AuthToken for the new account
     * @param requiredFeatures
     *     Features to enable for the new account
     * @param options
     *     Options for how to make the new account
     *
     * @return null The result is returned async via response
     */
    protected Bundle queueAddAccountRequest(final AccountAuthenticatorResponseWrapper outerResponse,
                                    final String accountType, final String authTokenType,
                                    final String[] requiredFeatures,
                                    final Bundle options) {

        // Wraps each request in an AsyncToSyncAdapter task on the shared single-thread executor,
        // so requests run one at a time while this method returns immediately.
        ADD_ACCOUNT_TASK_EXECUTOR.execute(new AsyncToSyncAdapter() {
            @Override protected void startAsyncOperation() {
                // Calls asyncOperationComplete before answering the outer response, so the
                // adapter's wait ends before the outer response's handling runs.
                AccountAuthenticatorResponseWrapper notifyAsyncDoneResponse =
                        new AccountAuthenticatorResponseWrapper(outerResponse.getInner()) {
                    @Override
                    public void onResult(Bundle result) {
                        asyncOperationComplete();
                        outerResponse.onResult(result);
                    }
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        asyncOperationComplete();
                        outerResponse.onError(errorCode, errorMessage);
                    }
                };

                // A synchronous result, such as the WITH_INTENT bundle, goes through the same
                // wrapper as an asynchronous one, so the adapter completes either way.
                Bundle result = addAccountInner(notifyAsyncDoneResponse, accountType, authTokenType,
                                                requiredFeatures, options);
                if (result != null) {
                    notifyAsyncDoneResponse.onResult(result);
                }
            }
        });

        // The outcome always reaches the caller through outerResponse.
        return null;
    }
}
