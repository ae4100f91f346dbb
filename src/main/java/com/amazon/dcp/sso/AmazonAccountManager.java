/*
 * Looks up accounts of one account type through the system AccountManager and splits them by a
 * per-account user-data flag. An account whose secondary flag reads exactly "true" is secondary,
 * and any other account is a primary candidate. The primary is the first non-secondary account in
 * the order the AccountManager returns them. A null AccountManager makes every query behave as if
 * no accounts exist.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the Amazon accounts (type com.amazon.account): the primary one and the secondaries.
 */
public class AmazonAccountManager {
    static final String ACCOUNT_TYPE = "com.amazon.account";

    private final AccountManager mAccountManager;

    public AmazonAccountManager(final Context context) {
        this(AccountManager.get(context));
    }

    /** A null manager knows no accounts. */
    public AmazonAccountManager(final AccountManager accountManager) {
        mAccountManager = accountManager;
    }

    public static Account getAmazonAccount(final Context context) {
        return new AmazonAccountManager(context).getAmazonAccount();
    }

    public boolean hasAmazonAccount() {
        return getAmazonAccount() != null;
    }

    /** The primary account: the first one not flagged secondary; null when there is none. */
    public Account getAmazonAccount() {
        // With two accounts where only the first is flagged secondary, the loop skips the first
        // and returns the second.
        for (Account account : getAccounts()) {
            if (!isSecondaryAmazonAccount(account)) {
                return account;
            }
        }
        return null;
    }

    public boolean hasAmazonAccountWithName(final String name) {
        for (Account account : getAccounts()) {
            // Matching is exact and case-sensitive, over primary and secondary accounts alike.
            if (account.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSecondaryAmazonAccount(final Account account) {
        // A missing flag, null user data, or any value other than exactly "true" counts as
        // primary.
        return mAccountManager != null
                && "true".equals(mAccountManager.getUserData(account, "com.amazon.dcp.sso.property.secondary"));
    }

    public Account[] getSecondaryAmazonAccounts() {
        List<Account> secondaries = new ArrayList<Account>();
        for (Account account : getAccounts()) {
            if (isSecondaryAmazonAccount(account)) {
                secondaries.add(account);
            }
        }
        return secondaries.toArray(new Account[secondaries.size()]);
    }

    private Account[] getAccounts() {
        return mAccountManager == null ? new Account[0] : mAccountManager.getAccountsByType(ACCOUNT_TYPE);
    }
}
