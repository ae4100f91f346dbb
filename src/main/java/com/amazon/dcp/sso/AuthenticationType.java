package com.amazon.dcp.sso;

/**
 * Request authentication schemes the credential service knows, by the name sent to it.
 */
public enum AuthenticationType {
    ADPAuthenticator("ADPAuthenticator"),
    OAuth("OAuth");

    private final String mValue;

    AuthenticationType(final String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
