package com.amazon.dcp.messaging;

/** An option for MessagingHelper.queueMessage, passed to OdotService as an extra of its type. */
public interface DeliveryOption {
    String getType();

    String getValue();
}
