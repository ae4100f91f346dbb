package com.amazon.dcp.messaging;

/** A message could not be queued for sending. */
public class OdotQueueMessageException extends Exception {
    public OdotQueueMessageException() {
        super();
    }

    public OdotQueueMessageException(String message) {
        super(message);
    }

    public OdotQueueMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
