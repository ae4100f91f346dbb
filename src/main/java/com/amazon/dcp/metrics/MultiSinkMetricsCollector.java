/*
 * Fans every MetricsCollector call out to the collectors a subclass returns, in array order,
 * passing the same arguments to each. getCollectors is called afresh on every call, so a subclass
 * can change the set between calls. An empty array makes each call a no-op. A collector that
 * throws ends the loop, so the later collectors miss that call.
 */
package com.amazon.dcp.metrics;

import java.util.Map;

/** Hands every call to each collector of getCollectors(). */
public abstract class MultiSinkMetricsCollector implements MetricsCollector {

    /**
     * Must not return null, because the for-each loops would then throw a NullPointerException.
     */
    protected abstract MetricsCollector[] getCollectors();

    @Override
    public void incrementMetricCounter(MetricIdentifier identifier, String... metricNames) {
        for (MetricsCollector c : getCollectors()) c.incrementMetricCounter(identifier, metricNames);
    }

    @Override
    public void incrementMetricCounter(MetricIdentifier identifier, Map<String, Integer> metricNames) {
        for (MetricsCollector c : getCollectors()) c.incrementMetricCounter(identifier, metricNames);
    }

    @Override
    public void incrementStateMetricCounter(MetricIdentifier identifier, Map<String, String> states) {
        for (MetricsCollector c : getCollectors()) c.incrementStateMetricCounter(identifier, states);
    }

    @Override
    public void recordMetricTimerEvent(MetricIdentifier identifier, String timerName, long millis) {
        for (MetricsCollector c : getCollectors()) c.recordMetricTimerEvent(identifier, timerName, millis);
    }

    @Override
    public void startDurableTimer(MetricIdentifier identifier, String timerName) {
        for (MetricsCollector c : getCollectors()) c.startDurableTimer(identifier, timerName);
    }

    @Override
    public void stopDurableTimer(MetricIdentifier identifier, String timerName) {
        for (MetricsCollector c : getCollectors()) c.stopDurableTimer(identifier, timerName);
    }

    @Override
    public void stopDurableTimer(MetricIdentifier identifier, String timerName, String... alternateMetricNames) {
        for (MetricsCollector c : getCollectors()) c.stopDurableTimer(identifier, timerName, alternateMetricNames);
    }
}
