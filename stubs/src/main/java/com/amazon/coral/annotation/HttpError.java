// Stand-in for the vendor RPC library (Coral): annotation com.amazon.coral.annotation.HttpError used by the service model classes.
package com.amazon.coral.annotation;

public @interface HttpError {
    int httpCode();
}
