/*
 * Moves cached platform metric files from the app's files directory into a DetLogWriter, deleting
 * each file once it has been written. writeEventRecords lists the files whose names start with
 * "platform_metrics" and wraps each one as a PlatformMetricFile in a TreeSet, so they are written
 * in the order that class's comparison defines. It then finds the lowest OS version among them and
 * passes that one value to every file when choosing its log file version. A static lock lets
 * synchronizeCacheReadWrite run Callable tasks one at a time across all instances.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.framework.StreamHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/**
 * Helper for platform metrics collection.
 */
public class PlatformMetricsCollectorHelper {
    private static final String TAG = PlatformMetricsCollectorHelper.class.getName();

    /**
     * Static, so the lock is shared by every instance in the process, not held per helper.
     */
    private static final Object[] SYNC_OBJECT = new Object[0];
    private Context mContext;

    public PlatformMetricsCollectorHelper(Context context)
    {
        mContext = context;
    }

    public void writeEventRecords(DetLogWriter logWriter) throws IOException {
        File[] platform_metric_files = getPlatformCacheFiles();
        SortedSet<PlatformMetricFile> metricsForUpload = getMetricsByVersion(platform_metric_files);

        // With file versions 12, none and 9 this is 9; if no file reports a version, the device's
        // current build number is used instead.
        int platformBuildInfo = getEarliestVersion(metricsForUpload);

        for (PlatformMetricFile file: metricsForUpload) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file.metricFile);
                LogFileVersion version = file.getCurrentLogFileVersion(platformBuildInfo);
                logWriter.writeStreamDirectlyToLog(fis, version);
            } finally {
                StreamHelpers.closeStream(fis);
            }

            // Deletion only follows a write that succeeded and a closed stream; if writing throws,
            // the exception leaves the loop and this file and all later ones stay on disk.
            file.delete();
        }
    }

    public File[] getPlatformCacheFiles()
    {
        // listFiles returns null when the directory cannot be listed; getMetricsByVersion treats
        // that as no files.
        return mContext.getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("platform_metrics");
            }
        });
    }

    public SortedSet<PlatformMetricFile> getMetricsByVersion(File[] files) {
        SortedSet<PlatformMetricFile> platformMetricCollection = new TreeSet<PlatformMetricFile>();

        if (files != null) {
            for (File platformMetricFile: files) {
                try {
                    // Files the PlatformMetricFile constructor rejects are logged and skipped, and
                    // they are never deleted by writeEventRecords.
                    PlatformMetricFile metricFile = new PlatformMetricFile(platformMetricFile);
                    // As a TreeSet, an entry that compares equal to one already added is not
                    // stored.
                    platformMetricCollection.add(metricFile);
                } catch (IllegalArgumentException ex) {
                    Log.e(TAG, "Not a valid platform metric file: " + ex.getMessage());
                }
            }
        }

        return platformMetricCollection;
    }

    /**
     * Get the earliest OS version in the set of metrics files. If no file carries an
     * OS version, the current build number is used.
     */
    public int getEarliestVersion(SortedSet<PlatformMetricFile> metricsForUpload) {
        Integer earliestMetricVersion = null;

        for (PlatformMetricFile entry: metricsForUpload) {
            Integer fileBuildVersion = entry.getOsVersion();
            if (fileBuildVersion != null) {
                // Files without a version are skipped, and the first version found seeds the
                // minimum.
                if (earliestMetricVersion == null
                    || fileBuildVersion < earliestMetricVersion) {
                        earliestMetricVersion = fileBuildVersion;
                }
            }
        }

        if (earliestMetricVersion == null) {
            earliestMetricVersion = DeviceInfoHolder.getInstance(mContext).getBuildNumber();
        }

        return earliestMetricVersion;
    }

    public DeviceEventUploadCache.EntryInfo synchronizeCacheReadWrite(Callable<DeviceEventUploadCache.EntryInfo> sync_task) {
        DeviceEventUploadCache.EntryInfo result = null;

        // Any exception from the task is logged and swallowed, so a null result can mean failure
        // or a task that returned null.
        synchronized (SYNC_OBJECT) {
            try {
                result = sync_task.call();
            } catch (Exception e) {
                Log.e(TAG, "SynchronizeTask failed: " + e.getMessage());
            }
        }

        return result;
    }
}
