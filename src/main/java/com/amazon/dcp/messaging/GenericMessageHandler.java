package com.amazon.dcp.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import com.DraroRa.Messaging.MessageHandlerCallback;
import com.DraroRa.Messaging.MessageHandlerRegistrar;
import com.DraroRa.Messaging.MessageResult;
import com.DraroRa.Messaging.ProcessMessagesEngine;
import com.DraroRa.Todo.TodoItem;
import com.amazon.dcp.R;
import com.amazon.dcp.framework.TrustedPackageManager;
import com.amazon.dcp.framework.YellAtDeveloper;

import java.util.ArrayList;
import java.util.List;

/**
 * Default message handler that forwards each message to the single trusted
 * service listening to the messaging handler action of the message's topic.
 *
 */
public class GenericMessageHandler extends IAndroidMessageHandler {

    private static final String TAG = GenericMessageHandler.class.getName();

    private final TrustedPackageManager mTrustedPackageMan;
    private final Context mContext;
    /**
     * Receivers registered by handleMessage, one per forwarded message; only onTimeout removes
     * them.
     */
    private final List<TodoItemHandledReceiver> mReceivers;

    /**
     * Create a new generic message receiver
     *
     * @param context
     *            A context to use for the generic message receiver.
     */
    public GenericMessageHandler(Context context) {
        mTrustedPackageMan = new TrustedPackageManager(context);
        // Keeps the application context, so receivers and senders built later are not tied to the
        // lifetime of the caller's context.
        mContext = context.getApplicationContext();
        mReceivers = new ArrayList<TodoItemHandledReceiver>();
    }

    @Override
    public void selfRegister(MessageHandlerRegistrar selfRegistrationArguments) {
        // Attempt to register as the default message handler.
        selfRegistrationArguments.registerAsDefaultMessageHandler();
    }

    @Override
    public void handleMessage(ProcessMessagesEngine engine, TodoItem message, MessageHandlerCallback callback) {
        // Handle the message by attempting to send it back out into the system
        TodoItemIntentSender messageHandlerIntentSender = null;
        TodoItemHandledReceiver metricsReceiver;
        // Check to see if the messagingHandlerIntent can be handled.
        String topic = MessagingContract.getTodoItemTopic(message.getTypeString(), message.getActionString());
        // The same action string is used both to find the handling service and as the action
        // passed along with the payload.
        String topicAction = MessagingContract.getMessagingHandlerIntentAction(topic);
        Intent messagingHandlerIntent = new Intent(topicAction);

        byte[] payload = message.getPayload().getBytes();
        MessagingMetrics.reportTodoItemDownloaded(payload.length, topic);

        List<ResolveInfo> services = mTrustedPackageMan.queryIntentServices(messagingHandlerIntent, 0);

        boolean canHandle = services.size() > 0;

        if (canHandle) {
            List<ResolveInfo> handlingServices = mTrustedPackageMan.queryIntentServices(messagingHandlerIntent, 0);
            // The query is repeated here and its size alone picks the outcome: zero logs and
            // skips, two or more raises a developer alert and skips, exactly one builds a sender
            // aimed at that service's package and class.
            if (handlingServices.size() == 0) {
                Log.i(TAG, "There is no service that handle the message that listens to action " + messagingHandlerIntent
                        .getAction());
            } else if (handlingServices.size() > 1) {
                String msg = "There are two or more services that handle the message that listens to action " +
                        messagingHandlerIntent.getAction();
                YellAtDeveloper.yell(mContext, R.string.Central_Todo_Conflicting_Message_Handlers_Docs, msg);
            } else {
                ResolveInfo info = handlingServices.get(0);
                ServiceInfo serviceInfo = info.serviceInfo;
                AndroidIntentDescription intentDescription = new AndroidIntentDescription(serviceInfo);
                messageHandlerIntentSender = new TodoItemIntentSender(mContext, intentDescription);

            }

            // A null sender means no single service was chosen, reported as Skipped; this differs
            // from Unrecognized below, used when the first query finds nothing.
            if (messageHandlerIntentSender == null) {
                callback.messageHandled(MessageResult.MessageResultSkipped);
            } else {
                String messageId = TodoItemHandledReceiver.getMessageId(message);
                // The callback is handed to the receiver instead of being called here, and the
                // receiver is registered before the intent is sent so a reply from the service has
                // somewhere to arrive.
                metricsReceiver = createTodoItemReceiver(mContext, messageId, callback);
                metricsReceiver.register();
                mReceivers.add(metricsReceiver);

                Intent receiverIntent = metricsReceiver.getIntent();
                sendHandleMessageIntent(messageHandlerIntentSender, topicAction, messageId, payload, receiverIntent);

            }
        } else {
            callback.messageHandled(MessageResult.MessageResultUnrecognized);
        }
    }

    protected void sendHandleMessageIntent(TodoItemIntentSender messageHandlerIntentSender, String topicAction,
            String messageId, byte[] payload, Intent receiverIntent) {
        messageHandlerIntentSender.sendHandleMessageIntent(topicAction, messageId, payload, receiverIntent);
    }

    protected TodoItemHandledReceiver createTodoItemReceiver(Context context, String messageId,
            MessageHandlerCallback messageHandlerCallback) {
        return new TodoItemHandledReceiver(context, messageId, messageHandlerCallback);
    }

    @Override
    public void messageRemoved(ProcessMessagesEngine engine, TodoItem message) {
        /* Nothing to do for removed messages */
    }

    @Override
    public void sendAfterProcessingIntent() {
        /* No operation */
    }

    @Override
    public void onTimeout() {

        // Only receivers still active are unregistered; the list is cleared either way, so a later
        // timeout starts empty.
        for (TodoItemHandledReceiver receiver : mReceivers) {
            if (receiver.isActive()) {
                Log.e(TAG, "Generic Message Handler Timed Out");
                receiver.unregister();
            }
        }

        mReceivers.clear();
    }

}
