/*
 * Defines the sink that every metric call goes to. It covers counters named by strings or by a
 * name-to-count map, state counters, one-shot timer values in milliseconds, and durable timers
 * started and stopped by name.
 */
package com.amazon.dcp.metrics;

import java.util.Map;

/** Receives counters and timers of metrics. */
public interface MetricsCollector {
    void incrementMetricCounter(MetricIdentifier identifier, String... metricNames);

    void incrementMetricCounter(MetricIdentifier identifier, Map<String, Integer> metricNames);

    void incrementStateMetricCounter(MetricIdentifier identifier, Map<String, String> states);

    void recordMetricTimerEvent(MetricIdentifier identifier, String timerName, long millis);

    void startDurableTimer(MetricIdentifier identifier, String timerName);

    void stopDurableTimer(MetricIdentifier identifier, String timerName);

    void stopDurableTimer(MetricIdentifier identifier, String timerName, String... alternateMetricNames);
}
