/*
 * Measures wall-clock time between start and stop and reports it once as a timer event.
 */
package com.amazon.dcp.metrics;

/** Times one span and records it on the collector; a null collector records nothing. */
public class MetricsTimer {
    private final MetricsCollector mCollector;
    private final MetricIdentifier mMetric;
    private final String mTimerName;
    /**
     * A value of -1 means not started. stop skips reporting in that case and resets the value
     * after reporting, so a second stop records nothing.
     */
    private long mStart = -1;

    public MetricsTimer(MetricsCollector collector, MetricIdentifier metric, String timerName) {
        mCollector = collector;
        mMetric = metric;
        mTimerName = timerName;
    }

    public void start() {
        mStart = System.currentTimeMillis();
    }

    public void stop() {
        if (mStart < 0 || mCollector == null || mMetric == null) {
            return;
        }
        mCollector.recordMetricTimerEvent(mMetric, mTimerName, System.currentTimeMillis() - mStart);
        mStart = -1;
    }
}
