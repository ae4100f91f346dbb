package com.amazon.dcp.metrics;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.framework.ClassConfigurationParser;
import com.amazon.dcp.framework.UnitTestUtils;

/**
 * Returns Metrics Collector implementation. There is only one instance of metrics collector in a process.
 */
public final class MetricsCollectorHolder {
    
    private static final String TAG = MetricsCollectorHolder.class.getName();
    private static MetricsCollector sMetricsCollector = null;
    /**
     * Used only as the monitor guarding sMetricsCollector.
     */
    private static Object[] syncObject = new Object[]{};
    
    /**
     * Do not instantiate MetricsCollectorHolder directly. Use {@link #getInstance} instead.
     */
    private MetricsCollectorHolder() {
    }
    
    /**
     * Get an instance of MetricsCollector. This function is thread-safe.
     * 
     * @param context application context
     * @return MetricsCollector instance
     */
    public static MetricsCollector getInstance(Context context) {
        // Checking and creating under one lock means concurrent callers all get the same instance.
        synchronized (syncObject) {
            if (sMetricsCollector != null) {
                return sMetricsCollector;
            }
            
            // Unit tests get an InMemoryMetricsCollector instead of the configured class.
            if (UnitTestUtils.isRunningInUnitTest()) {
                Log.i(TAG, "Running in unit test, creating logging metrics collector");
                sMetricsCollector = new InMemoryMetricsCollector();
            } else {
                Log.i(TAG, "Running normally, creating new metrics collector");
                ClassConfigurationParser<MetricsCollector> parser = new ClassConfigurationParser<MetricsCollector>(context);
                // The collector class is looked up under the "MetricCollector" key through
                // ClassConfigurationParser.
                MetricsCollector instance = parser.getClassFromConfigurationFile("MetricCollector", 
                        MetricsCollector.class, SingleAppMetricsCollector.class);
                sMetricsCollector = instance;
            }
            
            return sMetricsCollector;
        }
    }
    
    /**
     * Set an instance of MetricsCollector. This function is thread-safe.
     * 
     * @param metricsCollector MetricsCollector instance
     */
    public static void setInstance(MetricsCollector metricsCollector) {
       // Later getInstance calls return this instance. Passing null makes the next getInstance
       // create a new one.
       synchronized (syncObject) {
           sMetricsCollector = metricsCollector;
       }
    }
}
