// Stand-in for the vendor RPC library (Coral): annotation com.amazon.coral.annotation.MapKeyConstraint used by the service model classes.
package com.amazon.coral.annotation;

public @interface MapKeyConstraint {
    NestedConstraints value();
}
