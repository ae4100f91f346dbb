/*
 * Parses numbers from text after trimming surrounding whitespace, giving null for null or
 * unparseable input; toInt turns that null into a default the caller gives.
 */
package com.amazon.dcp.framework;

/**
 * Number parsing that answers null (or a default) instead of throwing.
 */
public final class StringConversionHelpers {
    private StringConversionHelpers() {
    }

    public static Integer toInteger(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Trimming lets " 42\n" parse as 42; "4.2", an empty string or a value beyond int
            // range throws NumberFormatException and yields null.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long toLong(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int toInt(String value, int def) {
        Integer result = toInteger(value);
        return result == null ? def : result;
    }
}
