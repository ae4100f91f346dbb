package com.amazon.dcp.messaging;

/** The queue request itself is not valid (no topic or payload). */
public class OdotIllegalQueueMessageException extends Exception {
    public OdotIllegalQueueMessageException(String message) {
        super(message);
    }
}
