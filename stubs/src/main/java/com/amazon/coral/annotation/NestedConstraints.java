// Stand-in for the vendor RPC library (Coral): annotation com.amazon.coral.annotation.NestedConstraints used by the service model classes.
package com.amazon.coral.annotation;

public @interface NestedConstraints {
    Pattern pattern() default @Pattern("");

    EnumValues enumValues() default @EnumValues({});
}
