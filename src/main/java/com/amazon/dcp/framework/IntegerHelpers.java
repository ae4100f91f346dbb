package com.amazon.dcp.framework;

public final class IntegerHelpers {
    private IntegerHelpers() {
    }

    /** Null-safe: two nulls are equal. */
    public static boolean equals(Integer a, Integer b) {
        return a == null ? b == null : a.equals(b);
    }
}
