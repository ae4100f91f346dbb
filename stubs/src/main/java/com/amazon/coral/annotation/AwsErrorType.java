// Stand-in for the vendor RPC library (Coral): enum com.amazon.coral.annotation.AwsErrorType used by the service model classes.
package com.amazon.coral.annotation;

public enum AwsErrorType {
    Sender
}
