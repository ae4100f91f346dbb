// Stand-in for the vendor RPC library (Coral): enum com.amazon.coral.annotation.WrapperType used by the service model classes.
package com.amazon.coral.annotation;

public enum WrapperType {
    INPUT, OUTPUT
}
