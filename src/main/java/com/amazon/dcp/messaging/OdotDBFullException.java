package com.amazon.dcp.messaging;

/** The app already has as many queued messages as it may have. */
public class OdotDBFullException extends OdotQueueMessageException {
    public OdotDBFullException() {
        super("The outbox holds the most messages allowed for this app");
    }
}
