package com.amazon.dcp.messaging;

import com.DraroRa.Messaging.IMessageHandler;

/**
 * Interface for message handler
 * Additional android specific functionality
 */
public abstract class IAndroidMessageHandler extends IMessageHandler {

    /**
     * Handle cleanup when a message handler has not responded within a specified timeframe.
     */
    public abstract void onTimeout();


    /**
     *  Triggers the after processing callback for a message handler
     */
    public abstract void sendAfterProcessingIntent();
}
