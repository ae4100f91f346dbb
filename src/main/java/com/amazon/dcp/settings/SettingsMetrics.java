package com.amazon.dcp.settings;

import android.content.Context;

import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.dcp.metrics.MetricsCollector;
import com.amazon.dcp.metrics.MetricsCollectorHolder;
import com.amazon.dcp.metrics.MetricsComponent;
import com.amazon.dcp.metrics.MetricsTimer;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility for emitting Settings Metrics
 */
public final class SettingsMetrics {

    public enum CloudSettingsUpdateFailureReason {
        ConnectionError,
        InputStreamIOException,
        ErrorResponse
    }

    private static MetricsCollector sCollector;
    private static MetricsComponent sSettingsMetricComp;

    private static MetricIdentifier sSettingsDownloaded;
    private static MetricIdentifier sCloudSettingsUpdateTime;
    private static MetricIdentifier sCloudSettingsUpdateSuccessTime;
    private static MetricIdentifier sCloudSettingsUpdateSuccess;
    private static MetricIdentifier sCloudSettingsUpdateFailure;

    /** Don't allow constructing instances. */
    private SettingsMetrics() {
    }

    /** Inits Settings Metrics for subsequent rounds of reporting. */
    public static void init(Context context) {
        sCollector = MetricsCollectorHolder.getInstance(context);

        sSettingsMetricComp = new MetricsComponent("Settings", context);

        sSettingsDownloaded =
                sSettingsMetricComp.generateMetric(MetricIdentifier.Level.INFO, "SettingsDownloaded");

        sCloudSettingsUpdateTime =
                sSettingsMetricComp.generateMetric(MetricIdentifier.Level.INFO, "CloudSettingsUpdateTime");

        sCloudSettingsUpdateSuccessTime =
                sSettingsMetricComp.generateMetric(MetricIdentifier.Level.INFO, "CloudSettingsUpdateSuccessTime");

        sCloudSettingsUpdateSuccess = sSettingsMetricComp.generateMetric(MetricIdentifier.Level.INFO, "CloudSettingsUpdateSuccess");

        sCloudSettingsUpdateFailure = sSettingsMetricComp.generateMetric(MetricIdentifier.Level.INFO, "CloudSettingsUpdateFailure");
    }

    /**
     * Report number of settings being downloaded from cloud
     */
    public static void reportSettingsDownloaded(int downloadedSettings, String namespace) {
        Map<String, String> bundle = new HashMap<String, String>();
        bundle.put("size", String.valueOf(downloadedSettings));
        bundle.put("app", namespace);
        bundle.put(namespace, String.valueOf(downloadedSettings));
        if (sCollector != null) {
            sCollector.incrementStateMetricCounter(sSettingsDownloaded, bundle);
        }
    }

    /**
     * <p>Get the timer keeping track of whole cloud settings update attempt.
     *
     * @return the retrieved timer.</p>
     */
    public static MetricsTimer getCloudSettingsUpdateTimer() {
        return new MetricsTimer(sCollector, sCloudSettingsUpdateTime,
                "CloudSettingsUpdateTime");
    }

    /**
     * <p>Get the timer keeping track of when cloud settings update attempt was run successfully.
     *
     * @return the retrieved timer.</p>
     */
    public static MetricsTimer getCloudSettingsUpdateSuccessTimer() {
        return new MetricsTimer(sCollector, sCloudSettingsUpdateSuccessTime,
                "CloudSettingsUpdateSuccessTime");
    }

    /**
     * Increment the success counter when the settings download process was executed successfully
     */
    public static void reportCloudSettingsUpdateSuccess() {
        incrementMetricCounter(sCloudSettingsUpdateSuccess);
    }

    /**
     * Increment the failure counter if settings download encounters error
     *
     * @param dataPoints additional info about the failure
     */
    public static void reportCloudSettingsUpdateFailure(
            String... dataPoints) {
        incrementMetricCounter(sCloudSettingsUpdateFailure, dataPoints);
    }

    /**
     * <p>Increment the counter for a given event metric.</p>
     *
     * @param metric     the metric to update.
     * @param dataPoints any additional data points to collect along with this metric.
     */
    private static void incrementMetricCounter(MetricIdentifier metric, String... dataPoints) {
        if (sCollector != null) {
            sCollector.incrementMetricCounter(metric, dataPoints);
        }
    }
}
