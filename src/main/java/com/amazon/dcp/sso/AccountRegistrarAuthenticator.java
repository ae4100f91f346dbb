package com.amazon.dcp.sso;

import android.content.Context;

/**
 * This app's handle given to the account registrar with each call; it names the authenticator
 * the registrar works for and offers no calls of its own.
 */
public class AccountRegistrarAuthenticator extends IAccountRegistrarAuthenticator.Stub {
    public AccountRegistrarAuthenticator(final Context context) {
    }
}
