package com.amazon.dcp.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Client calls into the messaging components of com.amazon.dcp: queueing an outbound message and
 * answering a todo item.
 */
public final class MessagingHelper {
    static final String DCP_PACKAGE = "com.amazon.dcp";
    /** Action of the answer to a todo item, taken by TodoItemHandledReceiver$ExternalTodoItemReceiver. */
    public static final String ACTION_RESPOND = "com.amazon.dcp.messaging.action.TODO_ITEM_RESPONSE";
    private static final String EXTRAS = "com.amazon.dcp.messaging.extras.";

    private MessagingHelper() {
    }

    /**
     * Hands a message to OdotService, which stores, signs and later sends it. The result comes
     * back as the QUEUE_MESSAGE_RESPONSE broadcast.
     */
    public static void queueMessage(Context context, String topic, byte[] payload, DeliveryOption... options)
            throws OdotQueueMessageException {
        if (topic == null || payload == null) {
            throw new OdotQueueMessageException("Topic and payload must not be null");
        }
        Intent intent = new Intent("com.amazon.dcp.messaging.action.QUEUE_MESSAGE");
        intent.setComponent(new ComponentName(DCP_PACKAGE, "com.amazon.dcp.messaging.OdotService"));
        intent.putExtra(EXTRAS + "TOPIC", topic);
        intent.putExtra(EXTRAS + "PAYLOAD", payload);
        intent.putExtra(EXTRAS + "PACKAGE_NAME", context.getPackageName());
        for (DeliveryOption option : options) {
            if ("REPLACE_EXISTING".equals(option.getType())) {
                intent.putExtra(EXTRAS + "REPLACE_EXISTING", Boolean.parseBoolean(option.getValue()));
            } else {
                intent.putExtra(EXTRAS + option.getType(), option.getValue());
            }
        }
        if (context.startService(intent) == null) {
            throw new OdotQueueMessageException("Could not start the messaging service");
        }
    }

    /** Sends a handler's answer to a todo item back to the messaging service. */
    public static void respondTo(Context context, Response response) {
        Intent intent = new Intent(ACTION_RESPOND);
        intent.setComponent(new ComponentName(DCP_PACKAGE,
                "com.amazon.dcp.messaging.TodoItemHandledReceiver$ExternalTodoItemReceiver"));
        context.sendBroadcast(response.seralizeToIntent(intent));
    }
}
