package com.amazon.dcp.messaging;

import android.content.Context;
import android.content.Intent;

/**
 * Constructs Intents for sending Todo Items to sinks
 * (handle message, message removed, and various processing action intents).
 * It uses an {@link AndroidIntentDescription AndroidIntentDescription} to determine
 * the way the various intents are sent.
 */
public class TodoItemIntentSender {

    /**
     * {@link android.os.Bundle} key extra for the Intent that sinks send back once the message is handled.
     * This is included in the internal handle message intent.
     */
    public static final String EXTRA_MESSAGE_HANDLED_INTENT = "com.amazon.dcp.messaging.MESSAGE_HANDLED_INTENT";

    /**
     * {@link android.os.Bundle} key extra for the {@link AndroidTodoItem AndroidTodoItem}.
     * This is included in the handle message and remove message intents.
     */
    public static final String EXTRA_AMAZON_TODO_ITEM = "com.amazon.dcp.messaging.AMAZON_TODO_ITEM";

    protected final Context mContext;
    private final AndroidIntentDescription mIntentDescription;

    public TodoItemIntentSender(Context context, AndroidIntentDescription intentDescription) {
        mContext = context;
        mIntentDescription = intentDescription;
    }


    /**
     * Sends the message id and raw payload under fixed extra keys, using the caller's action.
     */
    public void sendHandleMessageIntent(String action, String messageId, byte[] payload, Intent messageHandledIntent) {

        // Whether and how the intent is delivered depends entirely on the description's send
        // method.
        AndroidIntentDescription.SendMethod sendMethod = mIntentDescription.sendMethod();
        Context context = mContext;
        Intent intent = mIntentDescription.createIntent(action);
        intent.putExtra("com.amazon.dcp.messaging.MESSAGE_ID", messageId);
        intent.putExtra("com.amazon.dcp.messaging.MESSAGE_PAYLOAD", payload);

        sendMethod.invoke(context, intent);
    }

    /**
     * Sends the intent to make internal intent sinks process the provided todo
     *
     * @param todo the internal todo
     * @param messageHandledIntent the intent sinks send to notify us of their handling of the todo
     */
    public void sendInternalHandleMessageIntent(AndroidTodoItem todo, Intent messageHandledIntent) {
        AndroidIntentDescription.SendMethod sendMethod = mIntentDescription.sendMethod();
        Context context = mContext;
        Intent intent = mIntentDescription.createIntent("com.amazon.dcp.messaging.actions.HANDLE_MESSAGE");
        intent.putExtra(EXTRA_AMAZON_TODO_ITEM, todo);
        intent.putExtra(EXTRA_MESSAGE_HANDLED_INTENT, messageHandledIntent);

        sendMethod.invoke(context, intent);
    }

    /**
     * Sends an intent to notify intent sinks that the message was removed and will no longer be
     * processed
     *
     * @param todo the internal todo
     */
    public void sendMessageRemovedIntent(AndroidTodoItem todo) {
        AndroidIntentDescription.SendMethod sendMethod = mIntentDescription.sendMethod();
        Context context = mContext;
        Intent intent = mIntentDescription.createIntent("com.amazon.dcp.messaging.actions.MESSAGE_REMOVED");
        intent.putExtra(EXTRA_AMAZON_TODO_ITEM, todo);

        sendMethod.invoke(context, intent);
    }

    /**
     * Sends intent left down when a batch of messages will be handed off to implementer sinks for handling
     */
    public void sendBeforeProcessingIntent() {
        // Bare intents with no extras; sinks get only the action.
        mIntentDescription.sendMethod().invoke(mContext, mIntentDescription.createIntent("com.amazon.dcp.messaging.actions.BEFORE_PROCESSING"));
    }

    /**
     * Sends intent left down when a batch of messages have been handed off to implementer sinks for processing
     */
    public void sendAfterProcessingIntent() {
        mIntentDescription.sendMethod().invoke(mContext, mIntentDescription.createIntent("com.amazon.dcp.messaging.actions.AFTER_PROCESSING"));
    }
}
