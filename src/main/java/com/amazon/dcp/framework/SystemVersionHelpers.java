/*
 * Tells whether the device runs an Android release older than Honeycomb, read from
 * Build.VERSION.SDK_INT.
 */
package com.amazon.dcp.framework;

import android.os.Build;

public final class SystemVersionHelpers {
    private SystemVersionHelpers() {
    }

    public static boolean isLessThanHoneycomb() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }
}
