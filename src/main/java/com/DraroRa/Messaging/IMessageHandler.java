package com.DraroRa.Messaging;

import com.DraroRa.Todo.TodoItem;

/** Takes the todo items of the kinds it registers for. */
public abstract class IMessageHandler {
    public abstract void selfRegister(MessageHandlerRegistrar registrar);

    public abstract void handleMessage(ProcessMessagesEngine engine, TodoItem message, MessageHandlerCallback callback);

    public abstract void messageRemoved(ProcessMessagesEngine engine, TodoItem message);
}
