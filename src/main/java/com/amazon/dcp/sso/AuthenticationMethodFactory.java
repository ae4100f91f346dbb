package com.amazon.dcp.sso;

import android.accounts.Account;
import android.content.Context;

/**
 * Creates the authentication method that signs web requests for an account through the central
 * credential service.
 */
public class AuthenticationMethodFactory {
    private final Context mContext;
    private final Account mAccount;

    public AuthenticationMethodFactory(final Context context, final Account account) {
        mContext = context;
        mAccount = account;
    }

    public AuthenticationMethod newAuthenticationMethod(final String httpVerb, final AuthenticationType type) {
        return new CentralDcpAuthenticationMethod(mContext, httpVerb, mAccount, type);
    }
}
