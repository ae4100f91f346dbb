/*
 * Static facade that turns OTA events into counters and durable timers of the metrics collector.
 * Each report method picks a counter name, or a timer name with a result suffix, and passes the
 * manifest and detail strings as further names. Error events go to the "OTAFailure" metric and the
 * rest to "OTA". Before init, counters are only logged and timers do nothing. The static state is
 * read and written only inside synchronized methods.
 */
package com.amazon.dcp.ota;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.dcp.metrics.MetricsCollector;
import com.amazon.dcp.metrics.MetricsCollectorHolder;
import com.amazon.dcp.metrics.MetricsComponent;

/** Counters and timers of the OTA component; nothing is recorded before {@link #init(Context)}. */
public final class OTAMetrics {
    private static final String TAG = OTAMetrics.class.getName();
    /**
     * These fields are set by init and read by count, timer and reportMD5ToStatusTable; until init
     * they stay null.
     */
    private static MetricsCollector sCollector;
    private static MetricIdentifier sInfo;
    private static MetricIdentifier sError;
    private static Context sContext;

    private OTAMetrics() {
    }

    /**
     * A later call replaces the collector and identifiers. The application context is kept for the
     * status-table insert.
     */
    public static synchronized void init(Context context) {
        sCollector = MetricsCollectorHolder.getInstance(context);
        sContext = context.getApplicationContext();
        MetricsComponent component = new MetricsComponent("OTA", context);
        sInfo = component.generateMetric(MetricIdentifier.Level.INFO, "OTA");
        sError = component.generateMetric(MetricIdentifier.Level.ERROR, "OTAFailure");
    }

    /**
     * The names are always logged, so events still show in the log before init. They are passed to
     * the collector in the order given, e.g. "InstallFailed", manifest id, package, failure name.
     */
    private static synchronized void count(boolean error, String... names) {
        Log.i(TAG, java.util.Arrays.toString(names));
        if (sCollector != null) {
            sCollector.incrementMetricCounter(error ? sError : sInfo, names);
        }
    }

    /**
     * Starting uses only the timer name. Stopping adds the names as a result, so
     * reportOTAStopTimerForSuccess(id, "Download") stops "Download" tagged "DownloadSuccess".
     */
    private static synchronized void timer(String name, boolean start, String... names) {
        if (sCollector != null) {
            if (start) {
                sCollector.startDurableTimer(sInfo, name);
            } else {
                sCollector.stopDurableTimer(sInfo, name, names);
            }
        }
    }

    public static void reportInstallFailedDueToLowBattery(String manifestId) {
        count(true, "InstallFailedLowBattery", manifestId);
    }

    public static void reportDownloadPaused(String manifestId, Exception e) {
        count(false, "DownloadPaused", manifestId, e.getMessage());
    }

    public static void reportSkippedInstallDueToLowBattery(String manifestId) {
        count(false, "SkippedInstallLowBattery", manifestId);
    }

    public static void reportSkippedInstallDueToInsufficientSpace(String manifestId, LegacyUpdate update) {
        // String.valueOf turns a null update into "null" rather than throwing.
        count(false, "SkippedInstallInsufficientSpace", manifestId, String.valueOf(update));
    }

    public static void reportSkippedInstallDueToUserInteractionRequired(String manifestId) {
        count(false, "SkippedInstallUserInteractionRequired", manifestId);
    }

    public static void reportOTASuccess(LegacyUpdateManifest manifest) {
        count(false, "OTASuccess", manifest.getIdentifier());
    }

    /**
     * The E2E timer is stopped once for each OS update in the manifest, and not at all when the
     * manifest has none.
     */
    public static void stopE2ETimerIfOSUpdateForSuccess(UpdateManifest manifest) {
        for (Update update : manifest.getUpdates()) {
            if (update.getUpdateType() == UpdateType.OS) {
                timer("E2ETimer", false, "E2ETimerSuccess");
            }
        }
    }

    public static void reportOTACrashed(String what) {
        count(true, "OTACrashed", what);
    }

    public static void reportDownloadComplete(LegacyUpdateManifest manifest) {
        count(false, "DownloadComplete", manifest.getIdentifier());
    }

    public static void reportOTAStopTimerForSuccess(String manifestId, String timerName) {
        timer(timerName, false, timerName + "Success");
    }

    public static void reportOTAStopTimerForFailure(String manifestId, String timerName) {
        timer(timerName, false, timerName + "Failure");
    }

    public static void reportAppDownloadedToInstallingStartTime(String manifestId, String packageName) {
        // The package name is part of the timer name, so each app, e.g.
        // "AppDownloadedToInstalling.<package>", has its own timer to stop later.
        timer("AppDownloadedToInstalling." + packageName, true);
    }

    public static void reportsNoOSVersionFromUpdateFile(String manifestId) {
        count(false, "NoOSVersionFromUpdateFile", manifestId);
    }

    public static void reportInstallStarted(LegacyUpdate update) {
        // The update must have a parent manifest, because its identifier is read here.
        count(false, "InstallStarted", update.getParent().getIdentifier(), update.getPackageName());
    }

    public static void reportInstallSucceeded(LegacyUpdate update) {
        count(false, "InstallSucceeded", update.getParent().getIdentifier(), update.getPackageName());
    }

    public static void reportInstallFailed(String manifestId, String packageName, OTAException e) {
        count(true, "InstallFailed", manifestId, packageName, e.getFailure().name());
    }

    public static void reportOTAFailure(String manifestId, OTAException e) {
        count(true, "OTAFailure", manifestId, e.getFailure().name());
    }

    public static void reportSideloadFailure(String errorType) {
        count(true, "SideloadFailure", errorType);
    }

    public static void reportSideloadStarted() {
        count(false, "SideloadStarted");
    }

    /** Counts the failed verification and records the file's MD5 in the OTA status messages. */
    public static synchronized void reportMD5ToStatusTable(String type, String path, String md5) {
        // The failure is counted even before init. The status row "<type> verification failed:
        // <path> MD5 <md5>" is written only once a context is set.
        count(true, "VerificationFailed", type);
        if (sContext != null) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("otaMessage", type + " verification failed: " + path + " MD5 " + md5);
            sContext.getContentResolver().insert(OTAStatusProvider.CONTENT_URI, values);
        }
    }
}
