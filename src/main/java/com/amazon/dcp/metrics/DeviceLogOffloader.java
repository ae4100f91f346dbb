/*
 * Builds nine event collectors (logs, DropBox entries from the last day, kernel, package info,
 * launcher and device state, custom logs, OTA status, and hardware info with radio data) and
 * writes them all into one .det file by pointing a DeviceEventUploadCache at the target directory
 * as its cache directory. The no-argument offloadLogs picks a fixed folder under the external
 * storage root and delegates to the directory version. Each attempt increments either a Success or
 * a Failure counter on the log-offloader reporter. Afterwards, whatever files the directory then
 * holds are passed to MediaScannerHelper.scanFiles.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.framework.MediaScannerHelper;
import com.amazon.dcp.framework.TimeUtils;
import com.amazon.dcp.ota.OTAStatusEventCollector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A class that encapsulates the saving of a set of logs to the sdcard.
 */
public class DeviceLogOffloader {
    private static final String TAG = DeviceLogOffloader.class.toString();

    private Context mContext;
    private final MetricsComponent.MetricReporter mMetricReporter;

    /**
     * DropBox tags the offload collector keeps; unlike the error list in DropBoxEntryCollector, it
     * has no data_app_crash, so 11 tags instead of 12.
     */
    private static final Set<String> OFFLOAD_DROPBOX_TAG_WHITELIST = new HashSet<String>();

    static {
        OFFLOAD_DROPBOX_TAG_WHITELIST.addAll(Arrays.asList("system_app_anr", "system_app_wtf",
                "system_app_crash", "system_server_anr", "system_server_wtf", "system_server_crash",
                "system_server_watchdog", "SYSTEM_LAST_KMSG", "APANIC_CONSOLE", "APANIC_THREADS",
                "SYSTEM_TOMBSTONE"));
    }

    public DeviceLogOffloader(Context context) {
        mContext = context;
        mMetricReporter = MetricsAndLogsMetrics.getLogOffloaderReporter();
    }

    /**
     * Offloads all logs to a .det file in the KindleLogs directory on external storage.
     *
     * @return {@code true} if the file is successfully created.
     */
    public boolean offloadLogs() {
        // The folder need not exist yet; the cache constructor creates it and throws IOException
        // if it cannot.
        File dest = new File(Environment.getExternalStorageDirectory(), "KindleLogs");
        return offloadLogs(dest);
    }

    /**
     * Offloads all logs to a .det file in the specified directory.
     *
     * @param dest Directory for .det file
     * @return {@code true} if the file is successfully created.
     */
    public boolean offloadLogs(File dest) {
        boolean offloadedLogs = false;
        File[] files = null;
        // Rejected before any collector is built or the folder is touched, so nothing is counted
        // or scanned for a null target.
        if (dest == null) {
            Log.e(TAG, "Invalid null offload folder");
            return false;
        }

        List<DeviceEventCollector> sourceList = new ArrayList<DeviceEventCollector>();

        LogEventCollector logCollector = new LogEventCollector(mContext);
        PackageInfoCollector packageInfoCollector = new PackageInfoCollector(mContext);
        KernelEventCollector kernelCollector = new KernelEventCollector(mContext);
        LauncherStateEventCollector uiSnapshotCollector =
                new LauncherStateEventCollector(mContext);
        KindleStateEventCollector kindleStateCollector = new KindleStateEventCollector(mContext);
        HardwareInfoEventCollector hardwareInfoCollector =
                new HardwareInfoEventCollector(mContext);
        // Radio data is switched on explicitly here for the offload copy of the hardware info.
        hardwareInfoCollector.setIncludeRadioData(true);
        OTAStatusEventCollector otaStatusCollector = new OTAStatusEventCollector(mContext);
        // Only dropbox entries from the last day
        long cutoffTime = System.currentTimeMillis()
                - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
        // One day converts to 86,400,000 ms, so the cutoff passed here is the current time minus
        // that amount.
        DropBoxEventsCollector dbCollector = new DropBoxEventsCollector(mContext,
                OFFLOAD_DROPBOX_TAG_WHITELIST, cutoffTime);
        CMSLogsCollector cmsLogsCollector = new CMSLogsCollector(mContext);

        sourceList.add(logCollector);
        sourceList.add(dbCollector);
        sourceList.add(kernelCollector);
        sourceList.add(packageInfoCollector);
        sourceList.add(uiSnapshotCollector);
        sourceList.add(kindleStateCollector);
        sourceList.add(cmsLogsCollector);
        sourceList.add(otaStatusCollector);
        sourceList.add(hardwareInfoCollector);

        // The array keeps the order of sourceList, and the multi-log collector in cacheEvents
        // writes the collectors in array order, so this is the order of sections in the output
        // file.
        DeviceEventCollector[] eventSources = new DeviceEventCollector[sourceList.size()];
        sourceList.toArray(eventSources);

        try {
            DeviceInfo deviceInfo = DeviceInfoHolder.getInstance(mContext);
            // The target directory serves as the cache directory, so the new file lands directly
            // in it with the cache's naming scheme.
            DeviceEventUploadCache cache = new DeviceEventUploadCache(mContext, dest, deviceInfo);
            // The tag combines the serial number with the current time, so repeated offloads get
            // distinct names; any '/' in it becomes '_' in the EntryInfo constructor.
            DeviceEventUploadCache.EntryInfo entryInfo = new DeviceEventUploadCache.EntryInfo(
                    String.format("KindleLogs.%s.%s",
                            deviceInfo.getDeviceSerialNumber(),
                            TimeUtils.formatDate(new Date())),
                    DeviceEventUploadCache.UploadPriority.High);
            cache.cacheEvents(entryInfo, eventSources);
            // Reached only if the cache constructor and cacheEvents both return normally; only
            // IOException is caught, so other exceptions skip both counters but still run the
            // finally block.
            mMetricReporter.incrementCounter("Success");
            offloadedLogs = true;
        } catch (IOException e) {
            mMetricReporter.incrementCounter("Failure");
        } finally {
            // Runs on success and failure alike, so partial output is scanned too; listFiles
            // returns null when the directory is gone or is not a directory.
            files = dest.listFiles();
            if (files != null) {
                MediaScannerHelper.scanFiles(mContext, files);
            } else {
                Log.w(TAG, "Someone was evil and deleted the KindleLogs folder"
                        + " while we were offloading logs.");
            }
        }

        return offloadedLogs;
    }
}
