/*
 * Static entry points that count events of the crash, log and upload work under a "MetricsAndLogs"
 * component. Until init stores a collector and a component, sCollector is null and every counting
 * method returns without doing anything. After init, each call builds a fresh identifier with the
 * context's domain and passes the event names as counter names. Callers must call init first for
 * anything to be recorded.
 */
package com.amazon.dcp.metrics;

import android.content.Context;

/** Metrics about the metrics and logs work itself. Silent until init(Context). */
public final class MetricsAndLogsMetrics {

    public enum UploadResult {
        Success, BadRequest, BadResponse, AuthError, NetworkFailure
    }

    /** Its component name is used without init, so it is made here. */
    static final MetricsComponent sCrashReporterComp = new MetricsComponent("CrashReporter", null);

    /**
     * Both are set together by init and stay null before it; sCollector is checked for null before
     * sComp is used.
     */
    private static MetricsCollector sCollector;
    private static MetricsComponent sComp;

    private MetricsAndLogsMetrics() {
    }

    public static void init(Context context) {
        sCollector = MetricsCollectorHolder.getInstance(context);
        sComp = new MetricsComponent("MetricsAndLogs", context);
    }

    /**
     * Example: processedAnrDropBoxEntry("x") arrives here as ERROR, "ANR", ["x"] and increments
     * one counter named x under the metric ANR.
     */
    private static void count(MetricIdentifier.Level level, String metric, String... names) {
        if (sCollector != null) {
            sCollector.incrementMetricCounter(sComp.generateMetric(level, metric), names);
        }
    }

    public static void processedActivityChanged(String name) {
        count(MetricIdentifier.Level.INFO, "ActivityChanged", name);
    }

    public static void processedAmazonLibraryCrashReport(String library) {
        count(MetricIdentifier.Level.ERROR, "AmazonLibraryCrash", library);
    }

    public static void processedAnrDropBoxEntry(String name) {
        count(MetricIdentifier.Level.ERROR, "ANR", name);
    }

    public static void processedTombstoneDropBoxEntry(String name) {
        count(MetricIdentifier.Level.ERROR, "Tombstone", name);
    }

    public static void processedCrashReport(String domain) {
        count(MetricIdentifier.Level.ERROR, "CrashReport", domain);
    }

    public static void dropBoxProcessingFailed(String tag) {
        count(MetricIdentifier.Level.WARN, "DropBoxProcessingFailed", tag);
    }

    public static void deletedFileDueToMaxCacheSize() {
        count(MetricIdentifier.Level.WARN, "UploadCacheFull");
    }

    public static MetricsComponent.MetricReporter getLogOffloaderReporter() {
        // Before init the reporter gets a null collector and a null metric, and its
        // incrementCounter then does nothing.
        return new MetricsComponent.MetricReporter(sCollector,
                sComp == null ? null : sComp.generateMetric(MetricIdentifier.Level.INFO, "LogOffload"));
    }

    /** Size in characters of the metrics one package submitted. */
    public static void metricsSubmitted(String pkg, int size) {
        if (sCollector != null) {
            java.util.Map<String, Integer> sizes = new java.util.HashMap<String, Integer>();
            // String.valueOf turns a null package into the key "null" rather than a null key.
            sizes.put(String.valueOf(pkg), size);
            sCollector.incrementMetricCounter(sComp.generateMetric(MetricIdentifier.Level.INFO, "MetricsSubmitted"), sizes);
        }
    }

    public static void uploadMetricsFailure(UploadResult result) {
        count(MetricIdentifier.Level.ERROR, "UploadFailure", String.valueOf(result));
    }

    public static void uploadMetricsSuccess() {
        count(MetricIdentifier.Level.INFO, "UploadSuccess");
    }
}
