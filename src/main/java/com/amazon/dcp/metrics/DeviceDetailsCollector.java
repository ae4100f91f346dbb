/*
 * Writes device facts into the caller's map as strings, replacing any entries already under the
 * same keys. Build data comes from DeviceInfoHolder and Build, and the cache sizes come from a new
 * StorageHelper on each call.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.os.Build;

import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.framework.StorageHelper;

import java.util.Map;

/** Device facts added to crash reports and hardware logs. */
public final class DeviceDetailsCollector {

    private DeviceDetailsCollector() {
    }

    public static void collect(Context context, Map<String, String> details) {
        details.put("androidBuildVersion", Integer.toString(DeviceInfoHolder.getInstance(context).getBuildNumber()));
        // String.valueOf turns a null build name into the text "null" instead of failing.
        details.put("androidBuildName", String.valueOf(DeviceInfoHolder.getInstance(context).getBuildName()));
        details.put("manufacturer", Build.MANUFACTURER);
        details.put("model", Build.MODEL);
        details.put("device", Build.DEVICE);
        details.put("sdkVersion", Integer.toString(Build.VERSION.SDK_INT));
        // Each size getter builds its own StorageHelper, so the available and total figures are
        // read separately.
        details.put("availableCacheBytes", Long.toString(getAvailableCacheMemorySizeInBytes()));
        details.put("totalCacheBytes", Long.toString(getTotalCacheMemorySizeInBytes()));
    }

    public static long getAvailableCacheMemorySizeInBytes() {
        return new StorageHelper().getAvailableCacheMemorySizeInBytes();
    }

    public static long getTotalCacheMemorySizeInBytes() {
        return new StorageHelper().getTotalCacheMemorySizeInBytes();
    }
}
