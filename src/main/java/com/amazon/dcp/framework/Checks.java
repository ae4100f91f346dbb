/*
 * Holds static guard methods; the private constructor prevents instances.
 */
package com.amazon.dcp.framework;

public final class Checks {
    private Checks() {
    }

    /**
     * Throws the given exception type, with the formatted message, when actual equals unexpected.
     */
    public static <T> void checkNotEquals(T unexpected, T actual, Class<? extends RuntimeException> exceptionType,
            String format, Object... args) {
        // Equality is null-aware: with a null unexpected value it throws only for a null actual;
        // otherwise equals decides, so checkNotEquals(0, 0, ...) throws.
        boolean equal = unexpected == null ? actual == null : unexpected.equals(actual);
        if (!equal) {
            return;
        }
        String message = String.format(format, args);
        RuntimeException exception;
        try {
            // The exception type needs a public constructor taking one String; if it has none, or
            // construction fails, an IllegalStateException with the same message is thrown
            // instead.
            exception = exceptionType.getConstructor(String.class).newInstance(message);
        } catch (ReflectiveOperationException e) {
            exception = new IllegalStateException(message);
        }
        throw exception;
    }
}
