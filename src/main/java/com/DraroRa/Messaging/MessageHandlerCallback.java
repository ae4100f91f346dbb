package com.DraroRa.Messaging;

/** Given to a handler with each item; called once when the handler is done with it. */
public interface MessageHandlerCallback {
    void messageHandled(MessageResult result);
}
