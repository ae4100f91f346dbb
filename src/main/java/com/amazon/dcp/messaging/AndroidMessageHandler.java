package com.amazon.dcp.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.DraroRa.Messaging.MessageHandlerCallback;
import com.DraroRa.Messaging.MessageHandlerRegistrar;
import com.DraroRa.Messaging.ProcessMessagesEngine;
import com.DraroRa.Todo.TodoItem;

import java.util.ArrayList;

/**
 * Message handler for an Android component to handle todoItem downloads and
 * notifications.
 *
 */
public class AndroidMessageHandler extends IAndroidMessageHandler {

    private static final String TAG = AndroidMessageHandler.class.getName();

    private final Context mContext;
    private final TodoItemFilter mItemFilter;
    private final TodoItemIntentSender mIntentSender;
    private final AndroidIntentDescription mHandlingComponent;
    private final ArrayList<TodoItemHandledReceiver> mReceivers;
    private boolean mBeginMessageSent;

    /**
     * Create a new android message handler,
     *
     * @param context
     *            The context of the application or service in this process
     *            making the registration.
     * @param todoFilter
     *            The filter to determine what todoMessages are being handled.
     * @param handlingComponent
     *            A description of what Android component will be handling the
     *            todoItems.
     */
    public AndroidMessageHandler(Context context, TodoItemFilter todoFilter,
            AndroidIntentDescription handlingComponent) {
        // Construction is refused on a thread without a Looper. The check runs before any field is
        // assigned.
        final Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new UnsupportedOperationException("No looper detected on current thread");
        }
        mContext = context;
        mItemFilter = todoFilter;
        mHandlingComponent = handlingComponent;
        mIntentSender = new TodoItemIntentSender(context, handlingComponent);
        mReceivers = new ArrayList<TodoItemHandledReceiver>();
    }

    @Override
    public void selfRegister(MessageHandlerRegistrar selfRegistrationArguments) {
        // Forward along the registration to the todofilter.
        mItemFilter.registerMessageHandler(selfRegistrationArguments);
    }

    @Override
    public void handleMessage(ProcessMessagesEngine engine, TodoItem message, MessageHandlerCallback callback) {

        // BEFORE_PROCESSING goes out once per handler instance, just ahead of the first handled
        // message. The flag is never reset in this class, so later messages on the same instance
        // do not repeat it.
        if (!mBeginMessageSent) {
            mIntentSender.sendBeforeProcessingIntent();
            mBeginMessageSent = true;
        }

        String todoItemTopic = MessagingContract.getTodoItemTopic(message.getTypeString(), message.getActionString());
        // Report the downloaded payload size for this topic
        MessagingMetrics.reportTodoItemDownloaded(message.getPayload().getBytes().length, todoItemTopic);
        Log.i(TAG,
                String.format("Handling message with type: %s and action %s", message.getTypeString(),
                        message.getActionString()));

        // The receiver is registered before the intent is sent, so a quick reply from the handling
        // component is not missed. It is also kept in mReceivers so onTimeout can unregister it.
        String messageId = TodoItemHandledReceiver.getMessageId(message);
        TodoItemHandledReceiver receiver = new TodoItemHandledReceiver(mContext, messageId, callback);
        receiver.register();
        mReceivers.add(receiver);
        Intent receiverIntent = receiver.getIntent();
        mIntentSender.sendInternalHandleMessageIntent(new AndroidTodoItem(message), receiverIntent);
    }

    @Override
    public void messageRemoved(ProcessMessagesEngine engine, TodoItem message) {
        Log.i(TAG,
                String.format("Removed message with type: %s and action %s", message.getTypeString(),
                        message.getActionString()));
        // Removal notices neither send BEFORE_PROCESSING nor set the flag.
        mIntentSender.sendMessageRemovedIntent(new AndroidTodoItem(message));
    }

    /**
     * This sends the AFTER_PROCESSING message to mark an end to the
     * message queue. Application-based message handlers use the AFTER_PROCESSING
     * message to send their terminal work, and know at which point the message
     * queue has been completely processed.
     */
    @Override
    public void sendAfterProcessingIntent() {
        // AFTER_PROCESSING is sent only if BEFORE_PROCESSING was, that is, after at least one
        // handleMessage call. A handler that got no messages sends neither.
        if (mBeginMessageSent) {
            mIntentSender.sendAfterProcessingIntent();
        }
    }

    @Override
    public void onTimeout() {

        // Only receivers still active are logged and unregistered. The list is then emptied in
        // every case, so a second timeout does nothing.
        for (TodoItemHandledReceiver receiver : mReceivers) {
            if (receiver.isActive()) {
                Log.e(TAG, "Handling component timed out, component=" + mHandlingComponent.toString());
                receiver.unregister();
            }
        }

        mReceivers.clear();
    }

    //Get the filter associated with the AndroidMessageHandler
    public TodoItemFilter getTodoItemFilter(){
        return mItemFilter;
    }

    /**
     * get the handling component associated with the AndroidMessageHandler
     *
     * @return The description of the handling component.
     */
    public AndroidIntentDescription getHandlingComponentIntentDescription() {
        return mHandlingComponent;
    }
}
