/*
 * Supplies the collectors for the two upload paths: getLogSources builds seven log, inventory and
 * hardware collectors, and getMetricSources builds one merged platform-and-app metrics collector.
 * Both methods first call writeDropBoxEntriesToCache on the single DropBoxEntryCollector made in
 * the constructor, so every request writes dropbox entries to the cache before any new collector
 * is returned. Every other collector is created fresh on each call.
 */
package com.amazon.dcp.metrics;

import android.content.Context;

public class OtterUploadEventUploadSourceFactory implements DeviceEventUploadSourceFactory {
    private final Context mContext;
    private final DropBoxEntryCollector mDropBoxEntryCollector;
    
    public OtterUploadEventUploadSourceFactory(Context context) {
        mContext = context;
        mDropBoxEntryCollector = new DropBoxEntryCollector(mContext);
    }

    @Override
    public DeviceEventCollector[] getLogSources(boolean uploadAnonymously, String lpcPackageName) {
		mDropBoxEntryCollector.writeDropBoxEntriesToCache();
		
		LogFileNameCollector fileNameCollector  = new LogFileNameCollector(mContext, lpcPackageName);
		LogEventCollector logCollector = new LogEventCollector(mContext);
		PackageInfoCollector infoCollector = new PackageInfoCollector(mContext);
        KernelEventCollector kernelCollector = new KernelEventCollector(mContext);
        HardwareInfoEventCollector hardwareCollector = new HardwareInfoEventCollector(mContext);
        // Radio data is added to the hardware record only when the upload is not anonymous.
        hardwareCollector.setIncludeRadioData(!uploadAnonymously);

        DeviceEventCollector launcherStateCollector = new LauncherStateEventCollector(mContext);

        CMSLogsCollector cmsLogCollector = new CMSLogsCollector(mContext);

		return new DeviceEventCollector[] {
		    logCollector, hardwareCollector, infoCollector, cmsLogCollector,
		    launcherStateCollector, kernelCollector, fileNameCollector };
	}
    
    @Override
    public DeviceEventCollector[] getMetricSources(String lpcPackageName) {
        // The dropbox write happens here as well because this path does not go through
        // getLogSources.
        mDropBoxEntryCollector.writeDropBoxEntriesToCache();
        
        // Platform and app metrics are handled by one collector so that they are written in time order.
        PlatformAndAppMetricsMergedCollector platformAndAppMetricsCollector = new PlatformAndAppMetricsMergedCollector(mContext);        
        return new DeviceEventCollector[] { platformAndAppMetricsCollector};
    }
}
