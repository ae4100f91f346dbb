package com.amazon.dcp.sso;

/**
 * A sub-authenticator that may not be trusted: its package is not signed like this app.
 */
public class InvalidSubAuthenticatorDefinitionException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidSubAuthenticatorDefinitionException(final String message) {
        super(message);
    }
}
