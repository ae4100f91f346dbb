// Stand-in for the vendor RPC library (Coral): annotation com.amazon.coral.annotation.AwsQueryError used by the service model classes.
package com.amazon.coral.annotation;

public @interface AwsQueryError {
    String code();

    int httpCode();

    AwsQueryErrorType type();
}
