package com.amazon.dcp.messaging;

/**
 * Class to hold string constants for use by the MessagingService and Clients.
 */
public final class MessagingContract {

    // Sent before message processing starts.
    public static final String ACTION_BEFORE_PROCESSING = "com.amazon.dcp.messaging.actions.BEFORE_PROCESSING";

    // Sent to have a message handled.
    public static final String ACTION_HANDLE_MESSAGE = "com.amazon.dcp.messaging.actions.HANDLE_MESSAGE";

    // Sent after message processing is done.
    public static final String ACTION_AFTER_PROCESSING = "com.amazon.dcp.messaging.actions.AFTER_PROCESSING";

    // Sent when a message has been removed.
    public static final String ACTION_MESSAGE_REMOVED = "com.amazon.dcp.messaging.actions.MESSAGE_REMOVED";

    // No-op constructor.
    private MessagingContract() {
    }

    // Topic "V1.<action>.<type>"; services declare "com.amazon.dcp.messaging.topic.<topic>" to get its items.
    public static String convertTypeActionToTopic(String type, String action) { return "V1." + action + "." + type; }
    public static String getTodoItemTopic(String type, String action) { return convertTypeActionToTopic(type, action); }
    public static String getMessagingHandlerIntentAction(String topic) { return "com.amazon.dcp.messaging.topic." + topic; }
    public static String getMessagingHandlerIntentAction(String type, String action) {
        return getMessagingHandlerIntentAction(convertTypeActionToTopic(type, action));
    }
}
