// Stand-in for the vendor sign-in library's com.amazon.identity.auth.request.NoCredentialsException
// (no device credentials to sign a request with); members called by the app only.
package com.amazon.identity.auth.request;

import java.io.IOException;

public class NoCredentialsException extends IOException {
    private static final long serialVersionUID = 1L;

    public NoCredentialsException(String message) {
        super(message);
    }
}
