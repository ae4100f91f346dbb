/*
 * Takes the events from the shared MetricsDB instance, writes them through the given writer as a
 * metric upload named "AppMetrics", and returns entry info with high upload priority.
 */
package com.amazon.dcp.metrics;

import android.content.Context;

import com.DraroRa.Metrics.MetricEvent;

import java.io.IOException;
import java.util.List;

/**
 * Collects the metric events stored in the MetricsDB and writes them out for upload.
 */
public class AppMetricsCollector extends DeviceEventCollector {
    private final Context mContext;

    public AppMetricsCollector(Context context) {
        super("AppMetrics", DetUploadHeader.UploadType.Metric, context);
        mContext = context;
    }

    @Override
    public DeviceEventUploadCache.EntryInfo writeEventRecords(DetLogWriter writer) throws IOException {
        // The instance is looked up with the stored context on each call.
        List<MetricEvent> events = MetricsDBHolder.getInstance(mContext).collectEventsAndClear();
        writer.writeEvents(events);

        return DeviceEventUploadCache.EntryInfo.createWithTimestamp("AppMetrics", DeviceEventUploadCache.UploadPriority.High);
    }
}
