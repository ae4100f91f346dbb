/*
 * A checked exception with no message or cause of its own.
 */
package com.amazon.dcp.framework;

public class InvalidEnumValueException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidEnumValueException() {
    }
}
