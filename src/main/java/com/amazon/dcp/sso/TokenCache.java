/*
 * Obtains tokens for one account in the order given, starting each request only from the previous
 * request's callback. Each token is stored after being decrypted with the account's encryptor.
 * fetchFrom walks the array by index: reaching the end calls success, while the first failure
 * stops the chain. getToken and the store share the object lock, so reads from other threads see
 * only finished entries.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches an account's tokens one type after another through AccountManager and keeps them,
 * decrypted, for getToken. The listener hears success once all arrived, or the first failure.
 */
public class TokenCache {
    private final Context mContext;
    private final Account mAccount;
    /**
     * Keyed by token type. Entries from earlier fetches persist, and a failed chain keeps the
     * tokens it already stored.
     */
    private final Map<String, String> mTokens = new HashMap<String, String>();

    public interface Listener {
        void success();

        void failure(String tokenType, int errorCode, String errorMessage);

        void failure(String tokenType, Bundle result);
    }

    public TokenCache(final Context context, final Account account) {
        mContext = context;
        mAccount = account;
    }

    public synchronized String getToken(final String tokenType) {
        return mTokens.get(tokenType);
    }

    public void fetchTokens(final String[] tokenTypes, final Listener listener) {
        // An empty array calls success at once, on the calling thread.
        fetchFrom(0, tokenTypes, listener);
    }

    private void fetchFrom(final int index, final String[] tokenTypes, final Listener listener) {
        if (index == tokenTypes.length) {
            listener.success();
            return;
        }
        final String tokenType = tokenTypes[index];
        final AccountManagerWrapper accountManager = AccountManagerWrapper.get(mContext);
        accountManager.getAuthToken(mAccount, tokenType, null, null, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(final AccountManagerFuture<Bundle> future) {
                Bundle result;
                try {
                    // Each of the three exceptions ends the chain after a single failure call with
                    // a fixed AccountManager code; no later token type is requested.
                    result = future.getResult();
                } catch (OperationCanceledException e) {
                    listener.failure(tokenType, AccountManager.ERROR_CODE_CANCELED, e.getMessage());
                    return;
                } catch (AuthenticatorException e) {
                    listener.failure(tokenType, AccountManager.ERROR_CODE_INVALID_RESPONSE, e.getMessage());
                    return;
                } catch (IOException e) {
                    listener.failure(tokenType, AccountManager.ERROR_CODE_NETWORK_ERROR, e.getMessage());
                    return;
                }
                String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                // A result without a token is passed whole to the second failure overload, so the
                // listener can inspect whatever the bundle holds.
                if (token == null) {
                    listener.failure(tokenType, result);
                    return;
                }
                // Takes the same lock as getToken, so a concurrent read never sees the map
                // mid-update.
                synchronized (TokenCache.this) {
                    mTokens.put(tokenType, accountManager.getTokenEncryptor(mAccount).decryptToken(token));
                }
                // Runs only after storing, so when success fires every requested type is in the
                // map.
                fetchFrom(index + 1, tokenTypes, listener);
            }
        }, null);
    }
}
