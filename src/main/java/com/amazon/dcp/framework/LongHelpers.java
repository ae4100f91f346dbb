package com.amazon.dcp.framework;

public final class LongHelpers {
    private LongHelpers() {
    }

    /** Null-safe: two nulls are equal. */
    public static boolean equals(Long a, Long b) {
        return a == null ? b == null : a.equals(b);
    }
}
