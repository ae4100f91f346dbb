/*
 * Supplies the collectors used for third-party apps: log and package-info sources for logs, and an
 * app-metrics source for metrics.
 */
package com.amazon.dcp.metrics;

import android.content.Context;

/**
 * DeviceEventUploadSourceFactory for third party apps.
 */
public class ThirdPartyDeviceEventUploadSourceFactory implements DeviceEventUploadSourceFactory {

    private final Context mContext;

    public ThirdPartyDeviceEventUploadSourceFactory(Context context) {
        mContext = context;
    }

    @Override
    public DeviceEventCollector[] getLogSources(boolean includeLogcat, String dropboxLogLevel) {
        LogEventCollector logSource = new LogEventCollector(mContext);
        PackageInfoCollector packageSource = new PackageInfoCollector(mContext);
        return new DeviceEventCollector[] { logSource, packageSource };
    }

    @Override
    public DeviceEventCollector[] getMetricSources(String dropboxMetricLevel) {
        AppMetricsCollector metricsSource = new AppMetricsCollector(mContext);
        return new DeviceEventCollector[] { metricsSource };
    }

}
