/*
 * Checked exception for a request argument that the service rejects, annotated to map to HTTP
 * status 400. It carries only a message and an optional cause.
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
 * The request had an argument the service refused.
 */
@HttpError(httpCode = 400)
@Documentation("The request had an argument the service refused.")
@Shape
@Wrapper({ WrapperType.INPUT, WrapperType.OUTPUT })
@XmlName("InvalidArgumentException")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class InvalidArgumentException extends Exception {

    // Fixed at -1; changing the value makes instances serialized under the old value fail to
    // deserialize.
    private static final long serialVersionUID = -1L;

    public InvalidArgumentException() {
        super();
    }

    public InvalidArgumentException(String message) {
        super(message);
    }

    public InvalidArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
