/*
 * Supplies the collectors to upload from: no log sources, whatever the anonymity flag or key, and
 * one AppMetricsCollector for metrics.
 */
package com.amazon.dcp.metrics;

import android.content.Context;

public class DefaultDeviceEventUploadSourceFactory implements
        DeviceEventUploadSourceFactory {
    private final Context mContext;

    public DefaultDeviceEventUploadSourceFactory(Context context) {
        mContext = context;
    }

    @Override
    public DeviceEventCollector[] getLogSources(boolean uploadAnonymously, String key) {
        return new DeviceEventCollector[0];
    }

    @Override
    public DeviceEventCollector[] getMetricSources(String key) {
        return new DeviceEventCollector[] { new AppMetricsCollector(mContext) };
    }
}
