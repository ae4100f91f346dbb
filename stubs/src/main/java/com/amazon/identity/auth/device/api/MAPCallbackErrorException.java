// Stand-in for the vendor sign-in library's com.amazon.identity.auth.device.api.MAPCallbackErrorException
// (an account call answered with an error).
package com.amazon.identity.auth.device.api;

public class MAPCallbackErrorException extends Exception {
    private static final long serialVersionUID = 1L;
}
