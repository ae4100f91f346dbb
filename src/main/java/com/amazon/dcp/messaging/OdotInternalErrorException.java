package com.amazon.dcp.messaging;

/** Queueing failed inside the service (storage, signing service). */
public class OdotInternalErrorException extends OdotQueueMessageException {
    public OdotInternalErrorException(String message) {
        super(message);
    }

    public OdotInternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
