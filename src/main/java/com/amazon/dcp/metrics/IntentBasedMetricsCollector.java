/*
 * Turns each metrics call into a service intent built by the injected factory. Each intent carries
 * the action prefix plus an operation name, the metric identifier and the calling package. Counter
 * calls gather names or values into a Bundle, and timer calls carry the timer name with a
 * wall-clock time or a duration. Sending is fire-and-forget: if the service cannot be started, the
 * failure is logged and the metric is dropped.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

/** Sends each metric call to a MetricsService as an intent. */
public class IntentBasedMetricsCollector implements MetricsCollector {
    private static final String TAG = IntentBasedMetricsCollector.class.getName();
    private static final String ACTION = "com.amazon.dcp.metrics.action.";
    private static final String EXTRA = "com.amazon.dcp.metrics.";
    /** MetricsService reads the timer name under this spelling. */
    private static final String TIMER_NAME = "com.amaozn.dcp.metrics.TIMER_NAME";

    private final Context mContext;
    private final MetricsServiceIntentFactory mFactory;

    public IntentBasedMetricsCollector(Context context, MetricsServiceIntentFactory factory) {
        // Only the application context is kept, so the collector does not hold on to an activity
        // or service context.
        mContext = context.getApplicationContext();
        mFactory = factory;
    }

    private Intent intent(String action, MetricIdentifier identifier) {
        Intent intent = mFactory.buildIntent(ACTION + action);
        intent.putExtra(EXTRA + "METRIC_IDENTIFIER", identifier);
        intent.putExtra(EXTRA + "PACKAGE", mContext.getPackageName());
        return intent;
    }

    private void send(Intent intent) {
        try {
            mContext.startService(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not send metric to the metrics service", e);
        }
    }

    private void sendCounters(MetricIdentifier identifier, Bundle counters) {
        send(intent("INCREMENT_COUNTER", identifier).putExtra(EXTRA + "METRIC_COUNTERS", counters));
    }

    @Override
    public void incrementMetricCounter(MetricIdentifier identifier, String... metricNames) {
        Bundle counters = new Bundle();
        for (String name : metricNames) {
            // Repeated names add up because getInt returns 0 for a missing key, so the names "a",
            // "b", "a" send a=2 and b=1.
            counters.putInt(name, counters.getInt(name) + 1);
        }
        sendCounters(identifier, counters);
    }

    @Override
    public void incrementMetricCounter(MetricIdentifier identifier, Map<String, Integer> metricNames) {
        Bundle counters = new Bundle();
        for (Map.Entry<String, Integer> e : metricNames.entrySet()) {
            // Each entry's value is the amount sent for that name, instead of one per name as in
            // the varargs form.
            counters.putInt(e.getKey(), e.getValue());
        }
        sendCounters(identifier, counters);
    }

    @Override
    public void incrementStateMetricCounter(MetricIdentifier identifier, Map<String, String> states) {
        Bundle counters = new Bundle();
        for (Map.Entry<String, String> e : states.entrySet()) {
            // State values go into the same counters Bundle as strings, under the same
            // INCREMENT_COUNTER action as numeric counts.
            counters.putString(e.getKey(), e.getValue());
        }
        sendCounters(identifier, counters);
    }

    @Override
    public void recordMetricTimerEvent(MetricIdentifier identifier, String timerName, long millis) {
        send(intent("RECORD_TIMING", identifier).putExtra(TIMER_NAME, timerName)
                .putExtra(EXTRA + "ELAPSED_TIME_MS", millis));
    }

    @Override
    public void startDurableTimer(MetricIdentifier identifier, String timerName) {
        // Start and stop times are stamped with System.currentTimeMillis when the intent is built,
        // not when the service handles it.
        send(intent("START_TIMER", identifier).putExtra(TIMER_NAME, timerName)
                .putExtra(EXTRA + "START_TIME", System.currentTimeMillis()));
    }

    @Override
    public void stopDurableTimer(MetricIdentifier identifier, String timerName) {
        send(intent("STOP_TIMER", identifier).putExtra(TIMER_NAME, timerName)
                .putExtra(EXTRA + "STOP_TIME", System.currentTimeMillis()));
    }

    @Override
    public void stopDurableTimer(MetricIdentifier identifier, String timerName, String... alternateMetricNames) {
        // This is the same as the two-argument stop, plus the alternate names in an extra.
        send(intent("STOP_TIMER", identifier).putExtra(TIMER_NAME, timerName)
                .putExtra(EXTRA + "STOP_TIME", System.currentTimeMillis())
                .putExtra(EXTRA + "NAMES", alternateMetricNames));
    }
}
