/*
 * Writes the device's build number, name and type as three lines of an "OTAStatus" section of the
 * device event log. The entry is returned with a timestamp and low upload priority.
 */
package com.amazon.dcp.ota;

import android.content.Context;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.metrics.DetLogWriter;
import com.amazon.dcp.metrics.DeviceEventCollector;
import com.amazon.dcp.metrics.DeviceEventUploadCache;

import java.io.IOException;

/** The OS build the device runs, as a section of the offloaded logs. */
public class OTAStatusEventCollector extends DeviceEventCollector {
    private final Context mContext;

    public OTAStatusEventCollector(Context context) {
        super("OTAStatus", context);
        mContext = context;
    }

    @Override
    protected DeviceEventUploadCache.EntryInfo writeEventRecords(DetLogWriter logWriter) throws IOException {
        DeviceInfo deviceInfo = DeviceInfoHolder.getInstance(mContext);
        logWriter.writeLine("BuildNumber", Integer.toString(deviceInfo.getBuildNumber()));
        // String.valueOf turns a null build name or type into the text "null" instead of throwing.
        logWriter.writeLine("BuildName", String.valueOf(deviceInfo.getBuildName()));
        logWriter.writeLine("BuildType", String.valueOf(deviceInfo.getBuildType()));
        return DeviceEventUploadCache.EntryInfo.createWithTimestamp("OTAStatus", DeviceEventUploadCache.UploadPriority.Low);
    }
}
