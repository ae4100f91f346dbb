// Stand-in for the vendor RPC library (Coral): annotation com.amazon.coral.annotation.EnumValues used by the service model classes.
package com.amazon.coral.annotation;

public @interface EnumValues {
    String[] value();
}
