/*
 * Produces a Base64 SHA256withRSA signature over the given bytes, using the key the token provider
 * returns at that moment. On a missing key or a signing failure it logs under the class name and
 * returns null instead of throwing.
 */
package com.DraroRa.Authentication;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

import org.apache.commons.codec.binary.Base64;

/** Signs data with the provider's device key (SHA256withRSA). */
public class RequestSigner {
    private static final String TAG = RequestSigner.class.getName();

    private final ITokenAuthProvider mProvider;

    public RequestSigner(ITokenAuthProvider provider) {
        mProvider = provider;
    }

    /** The Base64 signature of data, or null when there is no key or signing fails. */
    public String signBufferAsBase64(byte[] data) {
        // The key is fetched on every call, so a key the provider swaps in takes effect on the
        // next signature.
        PrivateKey key = mProvider.getPrivateKey();
        if (key == null) {
            android.util.Log.e(TAG, "No private key to sign with");
            return null;
        }
        try {
            // A fresh Signature object is made for each call, so calls share no signing state.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(data);
            return new String(Base64.encodeBase64(signature.sign()), "UTF-8");
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            android.util.Log.e(TAG, "Signing failed: " + e.getMessage());
            return null;
        }
    }
}
