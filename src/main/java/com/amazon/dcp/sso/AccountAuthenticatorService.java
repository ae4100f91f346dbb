/*
 * Android service that creates one authenticator when the service is created and hands its binder
 * only to binds that carry the account-authenticator action.
 */
package com.amazon.dcp.sso;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the AccountAuthenticator of the account type com.amazon.account (res/xml/authenticator.xml)
 * for the system's AccountManager.
 */
public class AccountAuthenticatorService extends Service {
    private AccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binds with any other action get no binder, and onUnbind skips them too, so the
        // authenticator's bind and unbind hooks stay paired.
        if (!AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return null;
        }
        mAuthenticator.onBind();
        return mAuthenticator.getIBinder();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            mAuthenticator.onUnbind();
        }
        // Returning false means the system will not call onRebind for later binds.
        return false;
    }
}
