/*
 * Answers token requests for a sub-authenticator inside this process. getAuthToken returns the
 * stored token for the type when one exists and otherwise runs the exchange, while updateAuthToken
 * always drops the stored token first and then exchanges. The exchange sends a form-encoded,
 * signed POST through a helper built for the named account. Only a 200 status stores the answer
 * body as the new token before returning it, and every other outcome becomes an AccountManager
 * error code. Account removal is always allowed.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.amazon.dcp.settings.SettingString;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * In-process sub-authenticator for DMS token types: answers from the account's protected token
 * store, else exchanges the device credentials for the token at the token exchange service
 * (setting dms_token_exchange_url) and stores it.
 */
public class DMSSubAuthenticator extends ISubAuthenticator.Stub {
    private static final SettingString EXCHANGE_URL = new SettingString("dms_token_exchange_url",
            "https://token-service.example/dms/exchangetoken");

    private final Context mContext;
    private final AccountManagerWrapper mAccountManager;
    /**
     * Used here only to prefix the non-200 error message with the sub-authenticator's package
     * name.
     */
    private final SubAuthenticatorDescription mDescription;

    public DMSSubAuthenticator(final Context context, final AccountManagerWrapper accountManager,
            final SubAuthenticatorDescription description) {
        mContext = context;
        mAccountManager = accountManager;
        mDescription = description;
    }

    @Override
    public void getAuthToken(final ISubAuthenticatorResponse response, final String accountType,
            final String accountName, final String tokenType, final Bundle options,
            final IAmazonAccountAuthenticator authenticator) throws RemoteException {
        // A new helper is built on each call for an account made from the passed name and type, so
        // this object keeps no per-account state of its own.
        SubAuthenticatorHelper helper = newHelper(accountType, accountName);
        String token = helper.peekAuthToken(tokenType);
        // Only null means no stored token; an empty string counts as stored and is returned as is.
        if (token != null) {
            response.onResult(tokenBundle(token));
        } else {
            exchange(helper, response, tokenType);
        }
    }

    @Override
    public void updateAuthToken(final ISubAuthenticatorResponse response, final String accountType,
            final String accountName, final String tokenType, final Bundle options,
            final IAmazonAccountAuthenticator authenticator) throws RemoteException {
        SubAuthenticatorHelper helper = newHelper(accountType, accountName);
        // Invalidating before the exchange means the caller never gets the previously stored value
        // back from this call, even if it is still present.
        helper.invalidateAuthTokenByTokenType(tokenType);
        exchange(helper, response, tokenType);
    }

    @Override
    public void getAccountRemovalAllowed(final ISubAuthenticatorResponse response, final String accountType,
            final String accountName) throws RemoteException {
        Bundle result = new Bundle();
        // Always true, so a sub-authenticator of this kind never blocks account removal.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        response.onResult(result);
    }

    SubAuthenticatorHelper newHelper(final String accountType, final String accountName) {
        return new SubAuthenticatorHelper(mContext, mAccountManager, new Account(accountName, accountType));
    }

    private static Bundle tokenBundle(final String token) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    /** Signed POST of "token_type=<type>"; a 200 answer's body is the token. */
    private void exchange(final SubAuthenticatorHelper helper, final ISubAuthenticatorResponse response,
            final String tokenType) throws RemoteException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // The token type is URI-encoded so characters like & or = cannot split the form body; for
        // a type "a b" the body is token_type=a%20b.
        byte[] body = ("token_type=" + Uri.encode(tokenType)).getBytes(Charset.forName("UTF-8"));
        helper.callGetCredentialsWebservice(Uri.parse(EXCHANGE_URL.getValue()), "POST", headers, body,
                new IWebserviceCallback.Stub() {
                    @Override
                    public void onResponseReceived(final long statusCode, final Map responseHeaders, final byte[] answer)
                            throws RemoteException {
                        // Only exactly 200 counts as success; for example, 201 or 204 goes to
                        // onError with the status in the message, and nothing is stored.
                        if (statusCode != 200) {
                            response.onError(AccountManager.ERROR_CODE_INVALID_RESPONSE,
                                    mDescription.packageName + ": token exchange answered " + statusCode);
                            return;
                        }
                        // The whole body is decoded as UTF-8 and used verbatim with no trimming;
                        // it is stored before the result is sent to the caller.
                        String token = new String(answer, Charset.forName("UTF-8"));
                        helper.storeToken(tokenType, token);
                        response.onResult(tokenBundle(token));
                    }

                    // Each transport failure maps to its own AccountManager error code, and none
                    // of them stores anything.
                    @Override
                    public void onNetworkError() throws RemoteException {
                        response.onError(AccountManager.ERROR_CODE_NETWORK_ERROR, "Token exchange network error");
                    }

                    @Override
                    public void onAuthenticationFailed() throws RemoteException {
                        response.onError(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, "Token exchange authentication failed");
                    }

                    @Override
                    public void onBadResponse() throws RemoteException {
                        response.onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "Token exchange bad response");
                    }

                    @Override
                    public void onInvalidRequest() throws RemoteException {
                        response.onError(AccountManager.ERROR_CODE_BAD_REQUEST, "Token exchange invalid request");
                    }
                });
    }
}
