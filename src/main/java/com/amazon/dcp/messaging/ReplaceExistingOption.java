/*
 * A DeliveryOption whose type is REPLACE_EXISTING and whose value is always the string "true".
 */
package com.amazon.dcp.messaging;

public class ReplaceExistingOption implements DeliveryOption {

    @Override
    public String getType() {
        return "REPLACE_EXISTING";
    }

    @Override
    public String getValue() {
        return "true";
    }

}
