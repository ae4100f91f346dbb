package com.amazon.dcp.metrics;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.DeviceInfoHolder;

import java.io.IOException;

/**
 * Built in collector of the log file name
 */
public class LogFileNameCollector extends DeviceEventCollector {
    private static final String TAG = LogFileNameCollector.class.getName();
    private final String mFileName;
    private final Context mContext;
    

    /**
     * @param fileNameTag A name that will be used as the filename for the logs for this
     *                    collector instance.
     * @param ctx         The context to use to instantiate the collector.
     */
    public LogFileNameCollector(Context ctx, String fileNameTag) {
    	super("LogFileNameCollector", ctx);
        // Must be assigned before the next line, which reaches mContext through getDeviceInfo().
        mContext = ctx;
        // Fixed at construction as "<serial>.<tag>"; serial ABC and tag main give "ABC.main".
        mFileName = String.format("%s.%s", getDeviceInfo().getDeviceSerialNumber(), fileNameTag);
    }

    DeviceInfo getDeviceInfo() {
        return DeviceInfoHolder.getInstance(mContext);
    }

    @Override
    public DeviceEventUploadCache.EntryInfo writeEventRecords(DetLogWriter writer)
            throws IOException {
        // A failed write is only logged; the entry info is still returned.
        if (!writer.writeLine("FileName", mFileName)) {
            Log.e(TAG, "Error adding file name");
        }
        return DeviceEventUploadCache.EntryInfo.createWithTimestamp(
                "LogFileNameCollector",
                DeviceEventUploadCache.UploadPriority.High);
    }
}
