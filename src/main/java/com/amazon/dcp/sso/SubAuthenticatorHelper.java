/*
 * Exposes token storage and web-request operations for a single account through the
 * IAmazonAccountAuthenticator stub. Each method logs with a package-name prefix from ServiceHelper
 * and then delegates to AccountManagerWrapper or GenericRequestIssuer, both fixed at construction.
 * The GetCredentials call first checks that the account is still present, and may rewrite the host
 * from a config flag before sending.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.config.DynamicConfigPreferences;

import java.util.Map;

public class SubAuthenticatorHelper extends IAmazonAccountAuthenticator.Stub {
    private static final String TAG = SubAuthenticatorHelper.class.getName();
    private final Context mContext;
    private final GenericRequestIssuer mGenericRequestIssuer;
    private final Account mAccount;
    private final AccountManagerWrapper mAccountManager;
    private final DynamicConfigPreferences mPrefs;
    
    public SubAuthenticatorHelper(Context context, AccountManagerWrapper accountManager, Account acct)
    {
        mAccountManager = accountManager;
        mAccount = acct;
        mContext = context;
        // The issuer is built for the same account, so every request it sends goes out for
        // mAccount.
        mGenericRequestIssuer = new GenericRequestIssuer(context, mAccount);
        mPrefs = new DynamicConfigPreferences(mContext);
    }
    
    @Override
    public void callGetCredentialsWebservice(Uri uri, String httpMethod, Map httpHeaders,
            byte[] content, IWebserviceCallback ourCallback) throws RemoteException {
        Log.i(TAG, ServiceHelper.getPackageNameFromUID(mContext) + ": Making request to GetCredentials webservice: " + uri.toString());
        
        // The account can be removed after this helper is built, so presence is checked on every
        // call. If it is missing, only onAuthenticationFailed is reported and no request is sent.
        if (!hasAmazonAccount(mContext)) {
            Log.e(TAG, ServiceHelper.getPackageNameFromUID(mContext) + ": Attempt to submit exchange token request when deregistered.");
            ourCallback.onAuthenticationFailed();
        } else {
            // Point the request at the staging host when the config flag is set
            if (mPrefs.getBool("dms.sub.auth.preprod", false)) {
                uri = Uri.parse(uri.toString().replace("token-service.example", "token-service-staging.example"));
            }
            mGenericRequestIssuer.issueGenericWebRequest(uri, httpMethod, httpHeaders, content, ourCallback);
        }

    }

    @Override
    public void storeToken(String tokenType, String token) throws RemoteException {
        Log.i(TAG, ServiceHelper.getPackageNameFromUID(mContext) + ": storeToken: " + tokenType);
        // Tokens are keyed by this account plus tokenType, so storing the same type again targets
        // that same key.
        mAccountManager.storeProtectedToken(mAccount, tokenType, token);
    }

    @Override
    public String peekAuthToken(String tokenType) throws RemoteException {
        Log.i(TAG, ServiceHelper.getPackageNameFromUID(mContext) + ": peekAuthToken: " + tokenType);
        return mAccountManager.peekProtectedToken(mAccount, tokenType);
    }
    
    @Override
    public void invalidateAuthToken(String tokenString) throws RemoteException {
        Log.i(TAG, ServiceHelper.getPackageNameFromUID(mContext) + ": invalidateAuthToken");
        // This matches on the token value, while invalidateAuthTokenByTokenType below matches on
        // the type.
        mAccountManager.invalidateProtectedToken(mAccount, tokenString);
    }

    @Override
    public void invalidateAuthTokenByTokenType(String tokenType) throws RemoteException {
        Log.i(TAG, ServiceHelper.getPackageNameFromUID(mContext) + ": invalidateAuthTokenByTokenType: " + tokenType);
        mAccountManager.invalidateTokenByType(mAccount, tokenType);
    }
   
    protected boolean hasAmazonAccount(Context context) {
        AmazonAccountManager amazonAccountManager = new AmazonAccountManager(context);
        // The match is by account name only, through a fresh AmazonAccountManager on each call.
        return amazonAccountManager.hasAmazonAccountWithName(mAccount.name);
    }
}
