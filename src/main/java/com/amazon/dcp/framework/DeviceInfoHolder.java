/*
 * Creates one DeviceInfo on the first request and returns that same object afterwards.
 * Synchronization keeps concurrent first calls from building two.
 */
package com.amazon.dcp.framework;

import android.content.Context;

/**
 * Holds the one DeviceInfo the process shares.
 */
public final class DeviceInfoHolder {
    private static DeviceInfo sInstance;

    private DeviceInfoHolder() {
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceInfo();
        }
        return sInstance;
    }
}
