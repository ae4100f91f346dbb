package com.amazon.dcp.metrics;

import android.content.Context;

/** A named component of this app's metric domain. */
public class MetricsComponent {
    private final String mComponent;
    private final Context mContext;

    public MetricsComponent(String component, Context context) {
        mComponent = component;
        mContext = context;
    }

    /** The DET domain of the app the context belongs to. */
    public static String getDomain(Context context) {
        return MetricsHelper.sanitizeForDET(context.getPackageName());
    }

    public String getComponent() {
        return mComponent;
    }

    public MetricIdentifier generateMetric(MetricIdentifier.Level level, String name) {
        return new MetricIdentifier(getDomain(mContext), mComponent, name, level);
    }

    /** Counts named events of one metric on a collector. */
    public static class MetricReporter {
        private final MetricsCollector mCollector;
        private final MetricIdentifier mMetric;

        public MetricReporter(MetricsCollector collector, MetricIdentifier metric) {
            mCollector = collector;
            mMetric = metric;
        }

        /** Does nothing before the metrics of its class are set up (null collector). */
        public void incrementCounter(String counterName) {
            if (mCollector != null) {
                mCollector.incrementMetricCounter(mMetric, counterName);
            }
        }
    }
}
