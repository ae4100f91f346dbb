/*
 * Dumps the radio logcat buffer at debug level in threadtime format, converts it into the given
 * writer, and then returns a high-priority cache entry timestamped under UPLOAD_TAG. The logcat
 * process and its stream are released whether or not conversion succeeds.
 */
package com.amazon.dcp.metrics;

import android.content.Context;

import com.DraroRa.Metrics.LogLevel;
import com.amazon.dcp.framework.StreamHelpers;

import java.io.IOException;
import java.io.InputStream;

/**
 * Metrics collection for the device radio logcat
 */
public class RadioLogCollector extends DeviceEventCollector {
    // Used as component/methodtoken for log identifiers
    public static final String UPLOAD_TAG = "Logcat[radio]";

    public RadioLogCollector(Context context) {
        super(UPLOAD_TAG, context);
    }

    /**
     * Write radio device logs to the current log stream.
     */
    @Override
    public DeviceEventUploadCache.EntryInfo writeEventRecords(DetLogWriter writer) throws IOException {
        DeviceEventUploadCache.EntryInfo metric = null;

        LogcatCommand cmd = new LogcatCommand();
        cmd.setFormat(LogcatCommand.LogcatFormat.THREADTIME);
        cmd.setBuffers(LogcatCommand.LogCatBuffer.RADIO);
        cmd.setLevel(LogLevel.LogLevelDebug);
        cmd.setShouldDump(true);
        Process logProcess = cmd.executeAsync();
        InputStream in = null;

        try {
            in = logProcess.getInputStream();
            LogcatParser.convertLogcatStream(in, writer, LogcatCommand.LogcatFormat.THREADTIME,
                    LogcatCommand.LogCatBuffer.RADIO);
        } finally {
            // Destroying the process in finally stops the logcat child from outliving a conversion
            // that threw.
            logProcess.destroy();
            StreamHelpers.closeStream(in);
        }

        // Reached only after a conversion that succeeded; if it throws, no entry is returned and
        // the exception propagates.
        metric = (DeviceEventUploadCache.EntryInfo.createWithTimestamp(UPLOAD_TAG,
                DeviceEventUploadCache.UploadPriority.High));

        return metric;
    }
}
