package com.amazon.dcp.metrics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.DraroRa.Metrics.LogLevel;
import com.amazon.dcp.framework.DeviceInfoHolder;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This class is intended for pulling metrics out of the metric buffer. A repeating
 * alarm broadcasts an INTENT_ACTION_CAPTURE_LOG intent; this collector listens for
 * that broadcast, saves the metric buffer to a cache file and clears the buffer.
 * <p/>
 * Access to the cache is serialized through
 * {@link PlatformMetricsCollectorHelper#synchronizeCacheReadWrite}.
 */
public class PlatformMetricsCollector extends DeviceEventCollector {
    private BroadcastReceiver mCaptureLogReceiver;

    /**
     * 15 minutes, that is 900000 ms.
     */
    public static final long DEFAULT_DELAY_MILLIS = TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);
    public static final String PLATFORM_METRICS_CACHE_FILE_NAME = "platform_metrics";
    public static final int MAX_CACHE_FILE_SIZE_KB = 512;
    public static final int MAX_NUM_CACHE_FILES = 10;

    // upload tag for metrics logs
    public final static String UPLOAD_TAG = "Logcat[metrics]";

    /**
     * Shared by all instances. Captures run one at a time, in arrival order, off the receiver's
     * thread.
     */
    private static final ExecutorService SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();

    public static final String INTENT_ACTION_CAPTURE_LOG = "com.amazon.dcp.metrics.action.CAPTURE_LOG";

    public final static String TAG = PlatformMetricsCollector.class.getName();

    private Context mContext;
    private PlatformMetricsCollectorHelper mCollectorHelper;

    /**
     * Creates a new {@link com.amazon.dcp.metrics.PlatformMetricsCollector} instance using the given context.
     *
     * @param context    the Android context to run in
     */
    public PlatformMetricsCollector(Context context) {
        super("PlatformMetrics", DetUploadHeader.UploadType.Metric, context);
        mContext = context;
        mCollectorHelper = new PlatformMetricsCollectorHelper(mContext);
    }

    /**
     * Starts a timer to wake this receiver after this period of time.
     * This will cancel any existing alarm if present.
     */
    public void startAlarm() {
        // Without the buffer device node, neither the alarm nor the receiver is set up.
        if (!doesMetricBufferExists()) {
            Log.d(TAG, "Skipping pulling platform metrics because the metrics buffer does not exits");
            return;
        }

        Callable<DeviceEventUploadCache.EntryInfo> startAlarmCall = new Callable<DeviceEventUploadCache.EntryInfo>() {
            public DeviceEventUploadCache.EntryInfo call() {
                // make sure only one alarm was set
                cancelAlarm();

                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

                // RTC alarms do not wake a sleeping device. The first is due at once, then one
                // every DEFAULT_DELAY_MILLIS.
                alarmManager.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(),
                        DEFAULT_DELAY_MILLIS, getPendingIntent());

                // listen for when the log needs to be captured
                mCaptureLogReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, Intent intent) {
                        // onReceive runs on the main thread, so the capture is handed to the
                        // executor.
                        SINGLE_THREAD_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                // figure out the file name
                                int swVer = DeviceInfoHolder.getInstance(context).getBuildNumber();
                                long swInv = MetricsDBHolder.getInstance(context).getCurrentSoftwareInventoryId();
                                LogFileVersion logVersion = new LogFileVersion(swVer, swInv);
                                // The name encodes the current build and inventory id. For
                                // example, build 12 and inventory 34 give
                                // "platform_metrics.swver12.swinv34".
                                final File metricsCacheFile = mContext.getFileStreamPath(getPlatformMetricFileName(logVersion));

                                Callable<DeviceEventUploadCache.EntryInfo> captureCall = new Callable<DeviceEventUploadCache.EntryInfo>() {
                                    public DeviceEventUploadCache.EntryInfo call() {
                                        try {
                                            // capture the platform metrics
                                            Log.i(TAG, "capturing platform metrics");
                                            // The buffer is cleared only if saving did not throw.
                                            capturePlatformMetrics(metricsCacheFile);
                                            // clear the metrics buffer
                                            LogcatCommand.clearLog(LogcatCommand.LogCatBuffer.METRICS);
                                        } catch (IOException iox) {
                                            Log.e(TAG, "Exception capturing platform metrics: " + iox.getMessage());
                                        }
                                        return null;
                                    }
                                };

                                mCollectorHelper.synchronizeCacheReadWrite(captureCall);
                            }
                        });
                    }
                };
                // Registered at runtime on mContext. cancelAlarm unregisters it from the same
                // context.
                mContext.registerReceiver(mCaptureLogReceiver, new IntentFilter(INTENT_ACTION_CAPTURE_LOG));

                // nothing to write here; only the alarm is set up
                return null;
            }
        };

        mCollectorHelper.synchronizeCacheReadWrite(startAlarmCall);
    }

    /**
     * Cancels the alarm that was previously set using startAlarm and broadcast receiver for INTENT_ACTION_CAPTURE_LOG.
     */
    public void cancelAlarm() {
        Callable<DeviceEventUploadCache.EntryInfo> startAlarmCall = new Callable<DeviceEventUploadCache.EntryInfo>() {
            public DeviceEventUploadCache.EntryInfo call() {
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(getPendingIntent());

                // unregisterReceiver throws for a receiver that is not registered, so the field is
                // checked first and cleared afterwards.
                if (mCaptureLogReceiver != null) {
                    mContext.unregisterReceiver(mCaptureLogReceiver);
                    mCaptureLogReceiver = null;
                }

                // nothing to write here; only the alarm is cancelled
                return null;
            }
        };

        mCollectorHelper.synchronizeCacheReadWrite(startAlarmCall);
    }

    protected PendingIntent getPendingIntent() {
        Intent intent = new Intent(INTENT_ACTION_CAPTURE_LOG);
        // The same action and request code 0 give a matching PendingIntent each time, which lets
        // cancel() find the alarm set in startAlarm.
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Does not go through synchronizeCacheReadWrite itself. Saves at most MAX_CACHE_FILE_SIZE_KB
     * per file across MAX_NUM_CACHE_FILES files. With no buffer it only logs.
     */
    public static void capturePlatformMetrics(File cacheFile) throws IOException {
        if (!doesMetricBufferExists()) {
            Log.d(TAG, "Cannot capture platform metrics, because device doesn't support it.");
        } else {
            LogcatCommand.saveLog(
            	LogcatCommand.LogCatBuffer.METRICS,
                LogLevel.LogLevelInfo,
                LogcatCommand.LogcatFormat.METRICS,
                cacheFile.getPath(),
                MAX_CACHE_FILE_SIZE_KB,
                MAX_NUM_CACHE_FILES);
        }
    }

    /**
     * Writes the cached platform metrics to the uploading format
     *
     * @return an {@link com.amazon.dcp.metrics.DeviceEventUploadCache.EntryInfo} that describes the upload file
     * @throws java.io.IOException if there is a problem reading or writing logs.
     */
    @Override
    public DeviceEventUploadCache.EntryInfo writeEventRecords(final DetLogWriter logWriter) throws IOException {
        Callable<DeviceEventUploadCache.EntryInfo> writeEventRecordsCall = new Callable<DeviceEventUploadCache.EntryInfo>() {
            public DeviceEventUploadCache.EntryInfo call() throws IOException {
                // The helper writes the records, and the entry is tagged UPLOAD_TAG.
                mCollectorHelper.writeEventRecords(logWriter);
                return DeviceEventUploadCache.EntryInfo.createWithTimestamp(UPLOAD_TAG, DeviceEventUploadCache.UploadPriority.High);
            }
        };

        return mCollectorHelper.synchronizeCacheReadWrite(writeEventRecordsCall);
    }

    static String getPlatformMetricFileName(LogFileVersion logVersion) {
        // The result matches PlatformMetricFile's name pattern with no order suffix, so the file
        // sorts with order 0.
        return String.format("%s.swver%d.swinv%d",
            PLATFORM_METRICS_CACHE_FILE_NAME,
            logVersion.osVersion,
            logVersion.softwareInventoryHeaderId);
    }

    public static boolean doesMetricBufferExists() {
        // Every call checks the filesystem again.
        return new File("/dev/log/metrics").exists();
    }
}
