package com.amazon.dcp.sso;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Produces the authentication parameters (headers) that sign one web request for an account.
 */
public abstract class AuthenticationMethod {
    private final Account mAccount;
    private final String mAuthenticationType;

    protected AuthenticationMethod(final Context context, final String httpVerb, final Account account,
            final AuthenticationType authenticationType) {
        this(context, httpVerb, account, authenticationType.getValue());
    }

    protected AuthenticationMethod(final Context context, final String httpVerb, final Account account,
            final String authenticationType) {
        mAccount = account;
        mAuthenticationType = authenticationType;
    }

    /**
     * Returns the parameters to add to the request as headers. Blocks; not for the main thread.
     */
    public Bundle getParametersForRequest(final IRequestAdapter request) throws IOException {
        return getAuthenticationBundle(request);
    }

    protected abstract Bundle getAuthenticationBundle(IRequestAdapter request) throws IOException;

    public String getAuthenticationType() {
        return mAuthenticationType;
    }

    public Account getAccount() {
        return mAccount;
    }
}
