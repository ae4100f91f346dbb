package com.amazon.dcp.messaging;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.DraroRa.Messaging.MessageResult;
import com.amazon.dcp.framework.BroadcastIntentFactory;
import com.amazon.dcp.framework.InvalidEnumValueException;

/**
 * Used to decode the raw Intent coming through as a <code>com.amazon.dcp.messaging.actions.HANDLE_MESSAGE</code>
 * or <code>com.amazon.dcp.messaging.actions.MESSAGE_REMOVED</code> action and provide information about what
 * it represents.
 *
 */
public class MessageHandlerHelper {
    private static final String TAG = MessageHandlerHelper.class.getName();
    private final TodoItemFilter mTodoItemFilter;
    private final AndroidTodoItem mTodoItem;
    private final String mMessageHandledAction;
    private final IntentType mIntentType;

    /**
     * Decode the given intent using the supplied todo item filter describing what updates will be to what todo items.
     *
     * @param filter
     *            The filter to use to decide whether or not the todo item can be handled.
     * @param intent
     *            The intent to decode.
     */
    public MessageHandlerHelper(TodoItemFilter filter, Intent intent) {
        mTodoItemFilter = filter;
        mTodoItem = intent.getParcelableExtra("com.amazon.dcp.messaging.AMAZON_TODO_ITEM");
        Intent messageHandledCallback = intent.getParcelableExtra("com.amazon.dcp.messaging.MESSAGE_HANDLED_INTENT");
        if (messageHandledCallback != null) {
            mMessageHandledAction = messageHandledCallback.getAction();
        } else {
            mMessageHandledAction = null;
        }

        // Perform compliance check.
        IntentType intentType;
        if ("com.amazon.dcp.messaging.actions.BEFORE_PROCESSING".equals(intent.getAction())) {
            intentType = IntentType.BeforeProcessing;
        } else if ("com.amazon.dcp.messaging.actions.AFTER_PROCESSING".equals(intent.getAction())) {
            intentType = IntentType.AfterProcessing;
        } else if (mTodoItem == null) {
            Log.w(TAG, "Unable to handle message because no todo item was given.");
            intentType = IntentType.Invalid;
        } else if (!mTodoItemFilter.matchesFilter(mTodoItem)) {
            Log.w(TAG, String.format(
                    "Unable to handle message because the todo item of type %s and action %s did not match the filter.",
                    mTodoItem.getType(), mTodoItem.getAction()));
            intentType = IntentType.Invalid;
        } else if ("com.amazon.dcp.messaging.actions.HANDLE_MESSAGE".equals(intent.getAction())) {
            intentType = IntentType.HandleMessage;
        } else if ("com.amazon.dcp.messaging.actions.MESSAGE_REMOVED".equals(intent.getAction())) {
            intentType = IntentType.MessageRemoved;
        } else {
            intentType = IntentType.Invalid;
        }
        mIntentType = intentType;
    }

    /**
     * Get the actual todo item as received in the message.
     *
     * @return The todo item represented by this message.
     */
    public AndroidTodoItem getTodoItem() {
        return mTodoItem;
    }

    /**
     * Get the Intent Type of the raw intent.
     *
     * @return The intent type that this message represents.
     */
    public IntentType getIntentType() {
        return mIntentType;
    }

    /**
     * Get the action of the message handled callback that was supplied with this message.
     *
     * @return The message handled callback action, or null if not provided.
     */
    public String getMessageHandledAction() {
        return mMessageHandledAction;
    }

    /**
     * Perform the message handled callback if one is provided.
     *
     * @param context
     *            The context to use to notify the message was handled.
     * @param result
     *            The result of the message being handled.
     */
    public void performMessageHandledCallback(Context context, MessageResult result) {
        // Without a callback intent nothing is sent and only an error is logged.
        if (mMessageHandledAction == null) {
            Log.e(TAG, String.format(
                    "Unable to perform a Message Handled Callback for todo filter %s, because no Message Handled Intent was supplied.",
                    mTodoItemFilter.toString()));
        } else {
            // A new broadcast is built from the stored action alone. Extras or a component on the
            // supplied intent are not carried over, and the result travels as its toString text.
            Intent messageHandled = BroadcastIntentFactory.createIntent(mMessageHandledAction);
            messageHandled.putExtra("com.amazon.dcp.messaging.todov1.MESSAGE_HANDLER_RESULT", result.toString());
            context.sendBroadcast(messageHandled);
        }
    }

    /**
     * The different types of handling intents.
     *
     */
    public enum IntentType {
        /**
         * The Intent represents a reception of a message from the DCP Message
         * Processing Engine.
         */
        HandleMessage(0),
        /**
         * The message processing engine received information that the todo item
         * represented by the given message should be removed if it is still on
         * the device.
         */
        MessageRemoved(1),
        /**
         * The DCP Message Processing Engine is beginning to process filtered
         * todo items from the server.
         */
        BeforeProcessing(2),
        /**
         * The DCP Message Processing Engine has finished attempting to handle
         * each todo item
         */
        AfterProcessing(3),
        /**
         * This Intent does not describe a recognized handle message or removed
         * message intent type.
         */
        Invalid(4),;

        /**
         * The integer values are explicit and independent of declaration order. They must stay
         * unique, because fromValue returns the first constant with a matching value.
         */
        private final int mValue;

        IntentType(int value) {
            mValue = value;
        }

        /**
         * Get the integer associated with this enumeration value.
         *
         * @return The value.
         */
        public int value() {
            return mValue;
        }

        /**
         * Method to create an enumeration value from the underlying integer
         * value stored in this class.
         *
         * @param value
         *            The underlying integer value.
         * @return The constructed enum.
         * @throws InvalidEnumValueException
         *             The value does not represent a valid IntentType.
         */
        public static IntentType fromValue(int value) throws InvalidEnumValueException {
            // This is a linear scan over all constants, for example 3 gives AfterProcessing. Any
            // value outside 0 to 4, such as 5, throws InvalidEnumValueException.
            for (IntentType intentType : IntentType.values()) {
                if (intentType.value() == value) {
                    return intentType;
                }
            }
            throw new InvalidEnumValueException();
        }
    }
}
