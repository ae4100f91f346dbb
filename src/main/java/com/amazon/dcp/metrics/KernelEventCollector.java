/*
 * Runs the dmesg binary and writes each line of its output to the log writer as a KernelEvent
 * line, returning a timestamped KernelEvents[dmesg] entry with High priority.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.framework.StreamHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class KernelEventCollector extends DeviceEventCollector
{
    public static final String TAG = KernelEventCollector.class.toString();

    public KernelEventCollector(Context context)
    {
        super("KernelCollector", context);
    }

    @Override
    public DeviceEventUploadCache.EntryInfo writeEventRecords(DetLogWriter writer) throws IOException
    {
        Log.d(TAG, "Executing command: /system/bin/dmesg");
        ProcessBuilder builder = new ProcessBuilder("/system/bin/dmesg");
        // Error output is merged into the same stream, so dmesg's error messages are also written
        // as KernelEvent lines and no separate error pipe is left unread.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        BufferedReader reader = null;

        try
        {
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            // Reading ends when dmesg closes its output, normally when it exits.
            while ((line = reader.readLine()) != null)
            {
                writer.writeLine("KernelEvent", line);
            }
        }
        finally
        {
            StreamHelpers.closeReader(reader);
            // Always destroyed, so a still-running process is stopped (for example when the writer
            // threw before output ended) and the process's remaining streams are closed.
            if (process != null)
            {
                process.destroy();
            }
        }
        return DeviceEventUploadCache.EntryInfo.createWithTimestamp(
                "KernelEvents[dmesg]", DeviceEventUploadCache.UploadPriority.High);
    }
}
