package com.amazon.dcp.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Base64;

/**
 * Encrypts and decrypts an account's tokens with the AES key stored in its user data
 * (com.amazon.dcp.sso.property.encryptKey). A null token stays null.
 */
public class AccountTokenEncryptor {
    private final AccountManager mAccountManager;
    private final Account mAccount;

    public AccountTokenEncryptor(final AccountManager accountManager, final Account account) {
        mAccountManager = accountManager;
        mAccount = account;
    }

    protected byte[] getEncryptionKey() {
        return Base64.decode(mAccountManager.getUserData(mAccount, "com.amazon.dcp.sso.property.encryptKey"),
                Base64.DEFAULT);
    }

    public String encryptToken(final String token) {
        return token == null ? null : new AESCipher(getEncryptionKey()).encrypt(token);
    }

    public String decryptToken(final String encryptedToken) {
        return encryptedToken == null ? null : new AESCipher(getEncryptionKey()).decrypt(encryptedToken);
    }
}
