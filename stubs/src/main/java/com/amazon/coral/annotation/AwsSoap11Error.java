// Stand-in for the vendor RPC library (Coral): annotation com.amazon.coral.annotation.AwsSoap11Error used by the service model classes.
package com.amazon.coral.annotation;

public @interface AwsSoap11Error {
    String code();

    int httpCode();

    AwsErrorType type();
}
