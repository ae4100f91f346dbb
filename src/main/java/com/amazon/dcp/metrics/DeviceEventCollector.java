package com.amazon.dcp.metrics;

import android.content.Context;

import java.io.IOException;

public abstract class DeviceEventCollector {
    private final String mDomain;
    private final String mComponent;
    private final Context mContext;
    private final DetUploadHeader.UploadType mUploadType;

    public DeviceEventCollector(final String component, final Context context) {
        this(component, null, context);
    }

    /**
     * @param uploadType The type of upload for which this file will be uploaded to.
     */
    public DeviceEventCollector(final String component, final DetUploadHeader.UploadType uploadType, final Context context) {
        // The domain comes from MetricsComponent.getDomain for this context.
        this(MetricsComponent.getDomain(context), component, uploadType, context);
    }

    /**
     * @param uploadType The type of upload for which this file will be uploaded to.
     */
    public DeviceEventCollector(final String domain, final String component, final DetUploadHeader.UploadType uploadType, final Context context) {
        mDomain = domain;
        mComponent = component;
        mUploadType = uploadType;
        mContext = context.getApplicationContext();
    }

    /**
     *
     * @param eventUploadCache cache that caches the log file
     * @throws IOException
     */
    public void writeLogsToCache(final DeviceEventUploadCache eventUploadCache) throws IOException {
        // A new writer for each call. Its files get a DET upload header only for the Metric upload
        // type.
        final DetLogWriter logWriter = new DetLogWriter(mDomain, mComponent, mContext);
        logWriter.setUploadType(mUploadType);

        final DeviceEventUploadCache.EntryInfo info;
        try {
            info = writeEventRecords(logWriter);
        } finally {
            logWriter.close();
        }

        // A null result means nothing is handed to the cache. The temp files are then left in the
        // cache directory.
        if (info != null) {
            eventUploadCache.addTempFileToCache(info, logWriter.getCurrentTempLogFiles());
        }
    }

    /**
     * The caller owns this writer and must close it. Its domain, component and upload type are
     * overwritten, and the new values also apply to the caller's later writes.
     */
    public DeviceEventUploadCache.EntryInfo writeToDetLogWriter(final DetLogWriter logWriter) throws IOException {
        logWriter.setDomain(mDomain);
        logWriter.setComponent(mComponent);
        logWriter.setUploadType(mUploadType);

        return writeEventRecords(logWriter);
    }

    /**
     * Implementations write their events and return null when nothing should be cached.
     */
    protected abstract DeviceEventUploadCache.EntryInfo writeEventRecords(final DetLogWriter logWriter) throws IOException;
}
