package com.DraroRa.Messaging;

/** Told how a run of the engine goes. */
public abstract class IProcessMessagesEngineDelegate {
    /** After each handled item, and once with (0, 0) for an empty list. */
    public abstract void processedMessages(ProcessMessagesEngine engine, long numberOfMessagesProcessed,
            long totalNumberOfMessages);

    public abstract void allMessagesReceived(ProcessMessagesEngine engine);

    public abstract void processMessagesFailed(ProcessMessagesEngine engine, ProcessMessagesError error);
}
