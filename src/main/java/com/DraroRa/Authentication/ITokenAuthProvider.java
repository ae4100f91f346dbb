package com.DraroRa.Authentication;

import java.security.PrivateKey;

/** Supplies the access token sent with signed data and the device key that signs it. */
public interface ITokenAuthProvider {
    String getToken();

    PrivateKey getPrivateKey();
}
