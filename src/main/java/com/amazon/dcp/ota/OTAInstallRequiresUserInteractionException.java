package com.amazon.dcp.ota;

/** The install waits for the user's consent. */
public class OTAInstallRequiresUserInteractionException extends Exception {
    public OTAInstallRequiresUserInteractionException(String message) {
        super(message);
    }
}
