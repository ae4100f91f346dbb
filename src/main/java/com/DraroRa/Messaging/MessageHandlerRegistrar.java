package com.DraroRa.Messaging;

/** Lets a handler claim item kinds when it is added to the engine. */
public interface MessageHandlerRegistrar {
    void registerMessageType(String type, String action);

    void registerAsDefaultMessageHandler();
}
