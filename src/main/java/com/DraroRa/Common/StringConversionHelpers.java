package com.DraroRa.Common;

public final class StringConversionHelpers {
    private StringConversionHelpers() {
    }

    /** "true" in any letter case (surrounding spaces ignored) is true; null and any other text are false. */
    public static boolean convertToBoolean(String value) {
        return value != null && Boolean.parseBoolean(value.trim());
    }
}
