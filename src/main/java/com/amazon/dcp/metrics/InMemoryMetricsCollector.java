/*
 * Records metrics in memory on top of the logging done by LoggingMetricsCollector, so they can be
 * read back. Every overridden call first goes to the parent and then updates local maps. Counters
 * and timing lists are keyed by domain, component, name and metric name joined with colons.
 * Durable timers keep their start times until clear(), and every string the parent logs is also
 * queued. clear() empties all four stores.
 */
package com.amazon.dcp.metrics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * A collector that keeps metrics in memory so they can be queried.
 */
public class InMemoryMetricsCollector extends LoggingMetricsCollector
{
    public static final String TAG = InMemoryMetricsCollector.class.toString();
    private Queue<String> mMetricEvents = new LinkedList<String>();
    private final HashMap<String, Integer> mCounters = new HashMap<String, Integer>();
    private final HashMap<String, ArrayList<Long>> mTimings = new HashMap<String, ArrayList<Long>>();
    private final HashMap<String, Long> mActiveTimers = new HashMap<String, Long>();

    public InMemoryMetricsCollector()
    {
        super(TAG);
    }

    public Queue<String> getMetricEvents()
    {
        return mMetricEvents;
    }

    public void clear()
    {
        mMetricEvents.clear();
        mActiveTimers.clear();
        mCounters.clear();
        mTimings.clear();
    }

    @Override
    public void incrementMetricCounter(MetricIdentifier identifier, String... metricNames)
    {
        super.incrementMetricCounter(identifier, metricNames);
        // Each name is bumped by 1 and the shared counter metric by 1 more, so names a and b give
        // a=1, b=1 and counter=1 on a fresh collector.
        for(String metricName : metricNames)
        {
            this.incrementMetricCounter(identifier, metricName, 1);
        }
        this.incrementMetricCounter(identifier, "counter", 1);
    }

    @Override
    public void incrementMetricCounter(MetricIdentifier identifier, Map<String, Integer> metricNames)
    {
        super.incrementMetricCounter(identifier, metricNames);
        for(Map.Entry<String, Integer> metric: metricNames.entrySet())
        {
            this.incrementMetricCounter(identifier, metric.getKey(), metric.getValue());
        }
        // The counter metric rises by 1 per call, not by the sum of the deltas.
        this.incrementMetricCounter(identifier, "counter", 1);
    }

    public void incrementMetricCounter(MetricIdentifier identifier, String metricName, int delta)
    {
        String key = metricKey(identifier, metricName);
        Integer counter = mCounters.get(key);
        if(counter == null)
        {
            // A metric seen for the first time starts at 0 before delta is added.
            counter = 0;
        }
        mCounters.put(key, counter + delta);
    }

    @Override
    public void recordMetricTimerEvent(MetricIdentifier identifier, String timerName, long millis)
    {
        super.recordMetricTimerEvent(identifier, timerName, millis);
        String key = metricKey(identifier, timerName);
        ArrayList<Long> timings = mTimings.get(key);
        if (timings == null)
        {
            timings = new ArrayList<Long>();
            mTimings.put(key, timings);
        }
        timings.add(millis);
    }

    @Override
    public void startDurableTimer(MetricIdentifier identifier, String timerName)
    {
        super.startDurableTimer(identifier, timerName);
        String key = metricKey(identifier, timerName);
        // A second start with the same key replaces the earlier start time.
        mActiveTimers.put(key, System.currentTimeMillis());
    }

    @Override
    public void stopDurableTimer(MetricIdentifier identifier, String timerName)
    {
        stopDurableTimer(identifier, timerName, new String[0]);
    }

    @Override
    public void stopDurableTimer(MetricIdentifier identifier, String timerName, String... alternateMetricNames)
    {
        super.stopDurableTimer(identifier, timerName, alternateMetricNames);
        String key = metricKey(identifier, timerName);
        // The start time is left in mActiveTimers, so stopping the same timer again measures from
        // the same start.
        Long startTime = mActiveTimers.get(key);
        if (startTime == null)
        {
            Log.e(TAG, "Error stopping timer that doesn't exist, ignoring");
        }
        else
        {
            long duration = System.currentTimeMillis() - startTime;
            // This goes through this class's recordMetricTimerEvent, so each duration is also
            // passed to the parent and appended to the timing list for timerName and for each
            // alternate name.
            recordMetricTimerEvent(identifier, timerName, duration);
            for(String alt: alternateMetricNames)
            {
                recordMetricTimerEvent(identifier, alt, duration);
            }
        }
    }

    public int getCounterValue(MetricIdentifier identifier, String metric)
    {
        String key = metricKey(identifier, metric);
        Integer counter = mCounters.get(key);
        // Returns 0 for a metric never counted; counterHasValue tells that case apart from a
        // counter whose deltas sum to 0.
        return counter == null ? 0 : counter;
    }

    public boolean counterHasValue(MetricIdentifier identifier, String metric)
    {
        String key = metricKey(identifier, metric);
        Integer counter = mCounters.get(key);
        return counter != null;
    }

    public List<Long> getTiming(MetricIdentifier identifier, String timerName)
    {
        String key = metricKey(identifier, timerName);
        List<Long> timing = mTimings.get(key);
        // A recorded list is returned as stored, so changes to it affect later reads; an unknown
        // key gives a new empty list.
        return timing == null ? new ArrayList<Long>() : timing;
    }

    private static String metricKey(MetricIdentifier identifier, String metricName)
    {
        return String.format("%s:%s:%s:%s", identifier.getDomain(), identifier.getComponent(), identifier.getName(), metricName);
    }

    @Override
    protected void logMetric(String data)
    {
        super.logMetric(data);
        mMetricEvents.add(data);
    }
}
