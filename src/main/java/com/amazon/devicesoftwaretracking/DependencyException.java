/*
 * Checked exception for the failure of a service that the update service depends on, annotated to
 * map to HTTP status 500. It holds only a message and an optional cause.
 */
package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.Documentation;
import com.amazon.coral.annotation.HttpError;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.WrapperType;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

/**
 * A service the update service depends on failed.
 */
@HttpError(httpCode = 500)
@Documentation("A service the update service depends on failed.")
@Shape
@Wrapper({ WrapperType.INPUT, WrapperType.OUTPUT })
@XmlName("DependencyException")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class DependencyException extends Exception {

    // Fixed at -1; changing the value makes instances serialized under the old value fail to
    // deserialize.
    private static final long serialVersionUID = -1L;

    public DependencyException() {
        super();
    }

    public DependencyException(String message) {
        super(message);
    }

    public DependencyException(String message, Throwable cause) {
        super(message, cause);
    }
}
