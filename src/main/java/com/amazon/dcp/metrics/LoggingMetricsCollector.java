/*
 * Turns every MetricsCollector call into one info-level log line under the tag given at
 * construction. Each line starts with a word for the kind of call (counter, state, timer, start or
 * stop), then the identifier's toString form, then the call's names, map or timer value. Nothing
 * is aggregated or sent anywhere else.
 */
package com.amazon.dcp.metrics;

import android.util.Log;

import java.util.Arrays;
import java.util.Map;

/** Writes each metric call to the log. */
public class LoggingMetricsCollector implements MetricsCollector {
    private final String mTag;

    public LoggingMetricsCollector(String tag) {
        mTag = tag;
    }

    /**
     * Every method goes through here, so a subclass can override this one method to send the lines
     * elsewhere.
     */
    protected void logMetric(String data) {
        Log.i(mTag, data);
    }

    @Override
    public void incrementMetricCounter(MetricIdentifier identifier, String... metricNames) {
        // Arrays.toString brackets the names, so a call with names a and b logs e.g. "counter
        // d:c:n:INFO [a, b]".
        logMetric("counter " + identifier + " " + Arrays.toString(metricNames));
    }

    @Override
    public void incrementMetricCounter(MetricIdentifier identifier, Map<String, Integer> metricNames) {
        logMetric("counter " + identifier + " " + metricNames);
    }

    @Override
    public void incrementStateMetricCounter(MetricIdentifier identifier, Map<String, String> states) {
        logMetric("state " + identifier + " " + states);
    }

    @Override
    public void recordMetricTimerEvent(MetricIdentifier identifier, String timerName, long millis) {
        // Example: a 120 ms timer named load logs "timer d:c:n:WARN load=120".
        logMetric("timer " + identifier + " " + timerName + "=" + millis);
    }

    @Override
    public void startDurableTimer(MetricIdentifier identifier, String timerName) {
        logMetric("start " + identifier + " " + timerName);
    }

    @Override
    public void stopDurableTimer(MetricIdentifier identifier, String timerName) {
        logMetric("stop " + identifier + " " + timerName);
    }

    @Override
    public void stopDurableTimer(MetricIdentifier identifier, String timerName, String... alternateMetricNames) {
        logMetric("stop " + identifier + " " + timerName + " " + Arrays.toString(alternateMetricNames));
    }
}
