package com.amazon.dcp.sso;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode with the IV taken from an HMAC of the text, so the same text under the same
 * key always gives the same Base64 output (stored tokens can be found again by re-encrypting).
 */
public class AESCipher {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int KEY_BYTES = 16;

    private final SecretKeySpec mKey;

    public AESCipher(final byte[] key) {
        mKey = new SecretKeySpec(key, "AES");
    }

    /** A fresh random key, Base64 encoded, for an account's user data. */
    public static String generateAesSecureStorageKey() {
        byte[] key = new byte[KEY_BYTES];
        new SecureRandom().nextBytes(key);
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    public String encrypt(final String text) {
        try {
            byte[] plain = text.getBytes(UTF8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mKey.getEncoded(), "HmacSHA256"));
            byte[] iv = Arrays.copyOf(mac.doFinal(plain), KEY_BYTES);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain);
            byte[] out = Arrays.copyOf(iv, KEY_BYTES + encrypted.length);
            System.arraycopy(encrypted, 0, out, KEY_BYTES, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption failed", e);
        }
    }

    public String decrypt(final String encoded) {
        try {
            byte[] in = Base64.decode(encoded, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, KEY_BYTES));
            return new String(cipher.doFinal(in, KEY_BYTES, in.length - KEY_BYTES), UTF8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Not a token encrypted with this key", e);
        }
    }
}
