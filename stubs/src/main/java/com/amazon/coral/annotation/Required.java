// Stand-in for the vendor RPC library (Coral): annotation com.amazon.coral.annotation.Required used by the service model classes.
package com.amazon.coral.annotation;

public @interface Required {
}
