package com.amazon.dcp.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.DraroRa.Messaging.MessageHandlerCallback;
import com.DraroRa.Messaging.MessageResult;
import com.DraroRa.Todo.TodoItem;
import com.amazon.dcp.framework.BroadcastIntentFactory;
import com.amazon.dcp.framework.EnumHelpers;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The receiverResult of this BroadcastIntent will be retrieved with the name: {@value #EXTRA_TODOV1_MESSAGE_HANDLED_STATUS_RESULT}
 * with the exact names of {@link MessageResult} values.
 */
public class TodoItemHandledReceiver extends BroadcastReceiver {
    private static final String TAG = TodoItemHandledReceiver.class.getName();


    /**
     * One executor shared by every instance, so handled callbacks run one at a time, off the main
     * thread, in the order their broadcasts arrived.
     */
    private static final Executor THREAD_QUEUE = Executors.newSingleThreadExecutor();

    private final Context mContext;
    private final IntentFilter mIntentFilter;
    private final MessageHandlerCallback mCallback;
    private boolean mIsActive = false;


    public TodoItemHandledReceiver(Context context, String intentId, MessageHandlerCallback callback) {
        mContext = context;
        mCallback = callback;
        // The filter holds exactly one action, the per-id callback action, and getIntent reads it
        // back as action 0.
        mIntentFilter = new IntentFilter(createCallbackIntent(intentId));
    }

    /**
     * Returns a copy of the Intent that will be sent to this receiver on completion.
     *
     * @return {@link Intent} for this receiver
     */
    public Intent getIntent() {
        // A fresh Intent carrying only the action is returned on each call, so callers can add
        // extras without touching the filter.
        return new Intent(mIntentFilter.getAction(0));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Reveived TodoItem callback");

        final MessageResult handlerResult = handlerResultFromIntent(intent);
        // Unrecognized results are only logged: the receiver stays registered and the callback is
        // not invoked.
        if (handlerResult == MessageResult.MessageResultUnrecognized) {
            Log.e(TAG, "Unrecognized message handler result");
        }
        else {
            Log.i(TAG, "Received Status: " + handlerResult.name());
            runMessageHandledOnNonMainThread(handlerResult);
        }
    }


    /**
     * The callback is handed to the shared background thread rather than run inside onReceive.
     */
    protected void runMessageHandledOnNonMainThread(final MessageResult handlerResult) {
        THREAD_QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                runMessageHandledCallback(handlerResult);
            }
        });
    }

    protected void runMessageHandledCallback(MessageResult handlerResult) {
        // Unregistering before the callback stops further broadcasts from reaching this receiver
        // once a handled result is delivered.
        unregister();
        mCallback.messageHandled(handlerResult);
    }

    /**
     * Is this receiver currently actively registered to receive register to receive
     * broadcasts. The user is responsible for calling {@link #register()} and
     * {@link #unregister()}.
     *
     * @return true if this receiver should receiving broadcasts.
     */
    public boolean isActive() { return mIsActive; }

    /**
     * Registers this receiver as a broadcast listener. Code using this should then call
     * {@link #unregister()} when listening is no longer desired. Implementation is responsible for
     * ensuring that the receiver is not registered multiple times.
     */
    public void register() {
        if (mIsActive) {
            Log.w(TAG, "Attempt to double register a receiver");
        }
        else {
            // Only senders holding this permission can deliver to the receiver.
            mContext.registerReceiver(this, mIntentFilter, "com.amazon.dcp.messaging.permission.HANDLE_DEVICE_MESSAGE", null);
            mIsActive = true;
        }
    }

    /**
     * Unregisters this receiver as a broadcast listener. Implementation is responsible for
     * ensuring that this is only attempted on an actively registered broadcast listener.
     */
    public void unregister() {
        if (!mIsActive) {
            Log.w(TAG, "Attempt to unregister an inactive receiver");
        }
        else {
            mContext.unregisterReceiver(this);
            mIsActive = false;
        }
    }


    public static String getMessageId(TodoItem todoItem) {
        // For example, action "A", type "T" and key "K" give "V1.A.T.K"; a null key gives
        // "V1.A.T".
        String messageId = String.format("V1.%s.%s", todoItem.getAction(), todoItem.getType());
        if (todoItem.getKey() != null) {
            messageId = messageId + "." + todoItem.getKey();
        }
        return messageId;
    }


    public static String createCallbackIntent(String intentId) {
        return "com.amazon.dcp.messaging.TODO_HANDLED." + intentId;
    }

    public static final String EXTRA_TODOV1_MESSAGE_HANDLED_STATUS_RESULT =
            "com.amazon.dcp.messaging.todov1.MESSAGE_HANDLER_RESULT";

    /**
     * Returns the {@link com.DraroRa.Messaging.MessageResult MessageResult} which was broadcast
     * with key value {@link com.amazon.dcp.messaging.TodoItemHandledReceiver#EXTRA_TODOV1_MESSAGE_HANDLED_STATUS_RESULT EXTRA_TODOV1_MESSAGE_HANDLED_STATUS_RESULT}.
     */
    public static MessageResult handlerResultFromIntent(Intent result) {
        MessageResult handlerResult;
        // A v2 Response in the intent takes precedence; the v1 string extra is read only when none
        // deserializes.
        Response todov2Response = Response.deseralize(result);

        if (todov2Response == null) {
            String resultString = result.getStringExtra(EXTRA_TODOV1_MESSAGE_HANDLED_STATUS_RESULT);
            // A missing extra or an unknown name maps to MessageResultUnrecognized.
            handlerResult = EnumHelpers.parseEnum(MessageResult.class, resultString, MessageResult.MessageResultUnrecognized);
        }
        else {
            handlerResult = convertResponseToMessageResult(todov2Response);
        }
        return handlerResult;
    }
    public static MessageResult convertResponseToMessageResult(Response todov2Response) {
        MessageResult handlerResult;
        // The retry flag wins over the status code, so any retry request maps to Failed. Otherwise
        // status 1 is Succeeded, 2 is Skipped, and any other value is FailedNoRetry.
        if (todov2Response.getRetry()) {
            handlerResult = MessageResult.MessageResultFailed;
        }
        else if (todov2Response.getStatusCode() == 1) {
            handlerResult = MessageResult.MessageResultSucceeded;
        }
        else if (todov2Response.getStatusCode() == 2) {
            handlerResult = MessageResult.MessageResultSkipped;
        }
        else {
            handlerResult = MessageResult.MessageResultFailedNoRetry;
        }
        return handlerResult;
    }

    public static class ExternalTodoItemReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Response todov2Response = Response.deseralize(intent);
            if (todov2Response == null) {
                return;
            }
            String callbackIntentName = createCallbackIntent(todov2Response.getId());

            Intent internalCallbackIntent = BroadcastIntentFactory.createIntent(callbackIntentName);
            todov2Response.seralizeToIntent(internalCallbackIntent);
            // Only receivers holding the permission get the relayed broadcast.
            context.sendBroadcast(internalCallbackIntent, "com.amazon.dcp.messaging.permission.HANDLE_DEVICE_MESSAGE");
        }
    }


}
