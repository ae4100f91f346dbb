/*
 * Wraps the Android AccountManager so that a wrapper built without one answers lookups with null
 * or an empty array, ignores writes, and returns false from addAccountExplicitly. The
 * protected-token methods pass each token through an AccountTokenEncryptor made for the account,
 * so AccountManager holds the encrypted text and only peekProtectedToken gives back plain text.
 * ensureCredentialsPopulated checks for an Amazon account or anonymous credentials. If there are
 * none, it asks AccountManager to add a "com.amazon.account" account using the device secret, then
 * checks again inside the callback.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

/**
 * Wraps AccountManager, tolerating a missing instance for most operations,
 * and handles encrypted tokens for accounts.
 */
public class AccountManagerWrapper {

    /**
     * Tag for the error lines logged by the add-account callback in ensureCredentialsPopulated.
     */
    private static final String TAG = AmazonAccountManager.class.getName();

    /**
     * Built in the constructor from the same AccountManager reference; haveAnyCredentials and
     * getAmazonAccount read accounts through it.
     */
    private final AmazonAccountManager mAmazonAccountManager;

    /**
     * Both fields get the same reference, which may be null when the no-argument constructor is
     * used.
     */
    private AccountManagerWrapper(AccountManager accountManager) {
        mAccountManager = accountManager;
        mAmazonAccountManager = new AmazonAccountManager(accountManager);
    }

    /**
     * Creates a wrapper with no AccountManager behind it.
     */
    public AccountManagerWrapper() {
        // With a null manager, the forwarding methods below return null, an empty array or false,
        // or do nothing.
        this(null);
    }

    /**
     * Return a new wrapper around the AccountManager of the given context.
     * 
     * @param context
     *            not null!
     */
    public static AccountManagerWrapper get(Context context) {
        // Each call builds a new wrapper and a new AmazonAccountManager; separate wrappers share
        // only the static LOCKER.
        AccountManager accountManager = AccountManager.get(context);
        return new AccountManagerWrapper(accountManager);
    }

    /** The account manager */
    private final AccountManager mAccountManager;

    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    public AccountManagerFuture<Bundle> addAccount(String accountType,
            String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // Returns a null future when there is no manager, so callers must check before calling
        // getResult.
        return mAccountManager == null ? null : mAccountManager.addAccount(
                accountType, authTokenType, requiredFeatures,
                addAccountOptions, activity, callback, handler);
    }

    public AccountManagerFuture<Bundle> getAuthToken(Account account,
            String authTokenType, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return mAccountManager == null ? null : mAccountManager.getAuthToken(
                account, authTokenType, options, activity, callback, handler);
    }

    public void setAuthToken(final Account account, final String authType,
            final String authToken) {
        if (mAccountManager != null) {
            mAccountManager.setAuthToken(account, authType, authToken);
        }
    }

    public void setUserData(final Account account, final String key,
            final String value) {
        if (mAccountManager != null) {
            mAccountManager.setUserData(account, key, value);
        }
    }

    public String peekAuthToken(Account account, String authTokenType) {
        return mAccountManager == null ? null : mAccountManager
                .peekAuthToken(account, authTokenType);
    }

    public String getUserData(Account account, String key) {
        return mAccountManager == null ? null : mAccountManager.getUserData(
                account, key);
    }

    public Account[] getAccountsByType(String accountType) {
        // An empty array rather than null lets callers loop over the result without a null check.
        return mAccountManager == null ? new Account[] {} : mAccountManager
                .getAccountsByType(accountType);
    }

    /** Serializes calls to addAccountExplicitly. */
    private static final Object LOCKER = new Object[] {};

    public boolean addAccountExplicitly(Account account, String password,
            Bundle userdata) {
        if (mAccountManager == null) {
            return false;
        }
        // LOCKER is static, so calls are serialized across every wrapper instance in the process,
        // not just within this one.
        synchronized (LOCKER) {
            return mAccountManager.addAccountExplicitly(account, password,
                    userdata);
        }
    }

    public AccountManagerFuture<Boolean> removeAccount(Account account,
            final AccountManagerCallback<Boolean> callback,
            final Handler handler) {
        return mAccountManager == null ? null : mAccountManager.removeAccount(
                account, callback, handler);
    }

    public String getPassword(Account account) {
        return mAccountManager == null ? null : mAccountManager
                .getPassword(account);
    }

    public void invalidateAuthToken(String accountType, String authToken) {
        if (mAccountManager != null) {
            mAccountManager.invalidateAuthToken(accountType, authToken);
        }
    }

    public AccountManagerFuture<Bundle> updateCredentials(Account account,
            String authTokenType, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return mAccountManager == null ? null : mAccountManager
                .updateCredentials(account, authTokenType, options, activity,
                        callback, handler);
    }

    /**
     * Remove the cached token of the given type from AccountManager.
     */
    public void invalidateTokenByType(Account account,
            String authTokenType) {
        // If no token of this type is cached, peekAuthToken gives null and that null is passed on
        // to invalidateAuthToken.
        String token = peekAuthToken(account, authTokenType);
        invalidateAuthToken(account.type, token);
    }

    /**
     * Remove a cached token that was stored encrypted for the account.
     */
    public void invalidateProtectedToken(Account account, String authToken) {
        AccountTokenEncryptor encryptor = getTokenEncryptor(account);
        // AccountManager matches the stored string, and storeProtectedToken stores the encrypted
        // form. So the clear token is encrypted first, and the entry is removed only if encrypting
        // the same token gives the same stored text.
        String encryptAuthToken = encryptor.encryptToken(authToken);
        invalidateAuthToken(account.type, encryptAuthToken);
    }

    /**
     * Encrypt and store a token.
     */
    public void storeProtectedToken(Account account, String authTokenType,
            String clearAuthToken) {
        String encryptAuthToken = getTokenEncryptor(account).encryptToken(
                clearAuthToken);
        // The stored value is ciphertext, so a plain peekAuthToken for this type returns encrypted
        // text; read it back with peekProtectedToken.
        setAuthToken(account, authTokenType, encryptAuthToken);
    }

    /**
     * Fetch an encrypted cached token.
     * 
     * @return <code>null</code> or a decrypted protected token
     */
    public String peekProtectedToken(Account account, String authTokenType) {
        final String encryptAuthToken = peekAuthToken(account, authTokenType);
        // A missing token returns null without building an encryptor or calling decrypt.
        return encryptAuthToken == null ? null : getTokenEncryptor(account)
                .decryptToken(encryptAuthToken);
    }

    /**
     * Prepare an encryptor to deal with tokens under the credentials of the
     * given account.
     */
    AccountTokenEncryptor getTokenEncryptor(Account account) {
        // A fresh encryptor per call, given the manager field as is, even when it is null.
        return new AccountTokenEncryptor(mAccountManager, account);
    }

    /**
     * Exactly one of the two methods runs per ensureCredentialsPopulated call. It runs either at
     * once on the caller's thread, or later from the AccountManager callback, which runs on the
     * main thread because the handler is null.
     */
    public static interface FetchCredentialsCallback {

        void success();

        void failure();
    }

    /**
     * If no credentials exist on this device, try to add an account using the
     * device secret. The callback reports whether any credentials exist
     * afterwards; if credentials already exist, it reports success at once.
     * 
     * @param context
     * @param callback
     */
    public void ensureCredentialsPopulated(final Context context,
            final FetchCredentialsCallback callback) {
        // Fast path: when credentials already exist, no account is added.
        if (haveAnyCredentials(context)) {
            callback.success();
            return;
        } else {
            Bundle accountOptions = new Bundle();
            // Flag passed to the authenticator in the add-account options bundle.
            accountOptions.putBoolean(
                    "com.amazon.dcp.sso.AddAccountUsingDeviceSecret", true);
            
            
            // No auth token type, features or activity are passed, and the handler is null. The
            // result arrives only through the anonymous callback below.
            mAccountManager.addAccount("com.amazon.account",
                    null, null, accountOptions, null,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(
                                AccountManagerFuture<Bundle> future) {

                            try {
                                // getResult throws if adding failed. Each exception is only
                                // logged, because the outcome is decided by the re-check below. So
                                // a failed add that still leaves credentials reports success.
                                future.getResult();
                            } catch (OperationCanceledException e) {
                                Log.e(TAG,
                                        "Fetch Credentials failed because it was cancelled.");
                            } catch (AuthenticatorException e) {
                                Log.e(TAG,
                                        "Fetch Credentials failed because "
                                                + "an unexpected error occured in the authenticator.");
                            } catch (IOException e) {
                                Log.e(TAG,
                                        "Fetch Credentials failed because an IO error occured.");
                            }

                            // When the callback returns, re-check for any
                            // credentials.
                            if (haveAnyCredentials(context)) {
                                callback.success();
                            } else {
                                callback.failure();
                            }
                            return;
                        }
                    }, null);
        }
    }


    /**
     * True when either an Amazon account is registered or the anonymous store reports credentials;
     * a new store is created on each check.
     */
    private boolean haveAnyCredentials(final Context context) {
        final AnonymousCredentialsStore anonStore = new AnonymousCredentialsStore(context);
        return mAmazonAccountManager.hasAmazonAccount() || anonStore.hasCredentials();
    }

    /**
     * Delegates to the AmazonAccountManager built from this wrapper's AccountManager.
     */
    public Account getAmazonAccount() {
        return mAmazonAccountManager.getAmazonAccount();
    }

    /**
     * Makes the same add-account request as ensureCredentialsPopulated, but with the caller's
     * options and callback, no activity and a null handler.
     */
    public void addAccountHelper(Bundle options,
            AccountManagerCallback<Bundle> callback) {
        mAccountManager.addAccount("com.amazon.account", null, null, options,
                null, callback, null);
    }

}
