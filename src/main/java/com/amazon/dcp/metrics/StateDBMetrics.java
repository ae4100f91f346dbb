package com.amazon.dcp.metrics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Treat StateDB as an opaque key-value store because all valid keys should be recorded already, and
 * values may have an unexpected set of possible values.
 */
public final class StateDBMetrics {

    private static MetricsCollector sCollector;
    private static MetricsComponent sStateDBMetricComp;
    private static MetricIdentifier sStateChange;

    private StateDBMetrics() {

    }

    /**
     * This method is called in order to initialize the metrics system.
     *
     * @param context The context to use when initializing the system.
     */
    public static void init(Context context) {
        // Must run before recordStateKeyValue. Until then sCollector is null and every recorded
        // state change is silently dropped.
        sCollector = MetricsCollectorHolder.getInstance(context);
        sStateDBMetricComp = new MetricsComponent("Metrics", context);

        sStateChange = sStateDBMetricComp.generateMetric(MetricIdentifier.Level.INFO, "StateChange");

        //We don't care about what was in the DB on the last boot, go ahead and delete it
        context.deleteDatabase("StateDB");
    }

    /**
     * @param key          The state key
     * @param stringVal    The string value to be associated with the key
     */
    public static void recordStateKeyValue(String key, String stringVal) {
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("key", key);
        // A null value is sent as the literal text "null", so it cannot be told apart from a real
        // "null" string.
        if (stringVal == null) {
            stringVal = "null";
        }
        vars.put("value", stringVal);

        MetricIdentifier metric = sStateChange;
        if (sCollector != null) {
            sCollector.incrementStateMetricCounter(metric, vars);
        }
    }
}
