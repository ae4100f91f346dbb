package com.amazon.dcp.framework.auth;

import android.accounts.Account;
import android.content.Context;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.sso.AmazonAccountManager;

/**
 * Injectable access to the device's primary Amazon account.
 */
public class DcpAccountManager {
    private final Context mContext;

    @Inject
    public DcpAccountManager(Context context) {
        mContext = context;
    }

    /** @return the primary account's name, or null if the device has none */
    public String getAccount() {
        Account account = AmazonAccountManager.getAmazonAccount(mContext);
        return account == null ? null : account.name;
    }
}
