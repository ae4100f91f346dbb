/*
 * Sends each metric to two sinks: a logging collector under this class's tag and an intent-based
 * collector aimed at this app's MetricsService.
 */
package com.amazon.dcp.metrics;

import android.content.ComponentName;
import android.content.Context;

/**
 * MetricsCollector which logs metrics and forwards them to this application's MetricsService.
 */
public class SingleAppMetricsCollector extends MultiSinkMetricsCollector {
    private static final String TAG = SingleAppMetricsCollector.class.getName();
    private final MetricsCollector[] mCollectors;

    public SingleAppMetricsCollector(Context context) {
        ComponentName componentName = new ComponentName(context, MetricsService.class);
        MetricsServiceIntentFactory factory = new MetricsServiceIntentFactory(componentName);

        // Built once per instance, and getCollectors returns this same array on every call.
        mCollectors = new MetricsCollector[] {
                new LoggingMetricsCollector(TAG),
                new IntentBasedMetricsCollector(context, factory)
        };
    }

    @Override
    protected MetricsCollector[] getCollectors() {
        return mCollectors;
    }
}
