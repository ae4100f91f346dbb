package com.amazon.dcp.framework;

import android.os.Build;

public final class UnitTestUtils {
    private UnitTestUtils() {
    }

    /** True inside the Robolectric unit-test host, which reports the fingerprint "robolectric". */
    public static boolean isRunningInUnitTest() {
        return "robolectric".equals(Build.FINGERPRINT);
    }
}
