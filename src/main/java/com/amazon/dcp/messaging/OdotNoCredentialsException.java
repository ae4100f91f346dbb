package com.amazon.dcp.messaging;

/** The device has no credentials to sign the message with. */
public class OdotNoCredentialsException extends OdotQueueMessageException {
    public OdotNoCredentialsException(String message) {
        super(message);
    }
}
