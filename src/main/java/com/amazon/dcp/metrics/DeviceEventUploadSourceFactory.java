package com.amazon.dcp.metrics;

/**
 * Interface for objects which generate upload log and metric sources.
 */
public interface DeviceEventUploadSourceFactory {
    /**
     * Retrieves and returns a list of device event loggers for the provided tag
     * @return device event loggers
     */
    public DeviceEventCollector[] getLogSources(boolean isRecoveryMode, String tag);

    /**
     * Retrieves and returns a list of device metric loggers for the provided tag
     * @return device metric loggers
     */
    public DeviceEventCollector[] getMetricSources(String tag);
}
