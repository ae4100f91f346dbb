package com.amazon.dcp.metrics;

import android.content.Context;
import android.database.Cursor;

import com.DraroRa.Metrics.MetricEvent;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.framework.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.Callable;

/**
 * This class is intended for pulling pending app metrics from MetricsDB and
 * platform metrics (Metrics binary) simultaneously and sort them in time order.
 */
public class PlatformAndAppMetricsMergedCollector extends DeviceEventCollector {
	private ServiceWrappingContext mContext;
	private PlatformMetricsCollectorHelper mPlatformMetricsCollectorHelper;

	/**
	 * Creates a new {@link PlatformAndAppMetricsMergedCollector} instance using
	 * the given context. During the writing of event records, contents of metric
	 * db cache and the platform metrics are pulled at the same time and
	 * merged in time sequence. 
	 * 
	 * @param context
	 *            the Android context to run in
	 */
	public PlatformAndAppMetricsMergedCollector(Context context) {
		super(
				"PlatformAndAppMetrics",
				DetUploadHeader.UploadType.Metric, context);
		mContext = new ServiceWrappingContext(context);
		mPlatformMetricsCollectorHelper = new PlatformMetricsCollectorHelper(
				context);
	}

	/**
	 * Writes records to the uploading format based on the DB metric and
	 * platform metric binary record
	 * 
	 * @return an {@link com.amazon.dcp.metrics.DeviceEventUploadCache.EntryInfo} that describes the upload file
	 */
	@Override
	protected DeviceEventUploadCache.EntryInfo writeEventRecords(final DetLogWriter logWriter) {
		// The whole merge runs through synchronizeCacheReadWrite, the same gate
		// PlatformMetricsCollector uses for its capture and alarm work.
		Callable<DeviceEventUploadCache.EntryInfo> writeEventRecordsCall = new Callable<DeviceEventUploadCache.EntryInfo>() {
			public DeviceEventUploadCache.EntryInfo call() throws IOException {
				return writeEventRecordsImpl(logWriter);
			}
		};

		return mPlatformMetricsCollectorHelper
				.synchronizeCacheReadWrite(writeEventRecordsCall);
	}

	/**
	 * Writes event data (metric file) from app and platform
	 * merged by the time sequence
	 */
	private DeviceEventUploadCache.EntryInfo writeEventRecordsImpl(DetLogWriter logWriter)
			throws IOException {
		MetricEvent appLine = null;
		Date appMetricTime = null;
		String pLine = null;
		Date platformMetricTime = null;
		// True means no platform line is pending, so the loop must read a fresh one. False means
		// pLine is still waiting to be written.
		boolean platformLineUsed = true;
		int firstPlatformMetricsSoftwareVersion;
		int appLineIndex = 0;
		HashMap<String, Integer> metricsSubmitted = new HashMap<String, Integer>();

		File[] platformCacheFiles = mPlatformMetricsCollectorHelper
				.getPlatformCacheFiles();

		SortedSet<PlatformMetricFile> sortedPlatformMetricFiles = mPlatformMetricsCollectorHelper
				.getMetricsByVersion(platformCacheFiles);

		// Platform sizes are reported here, before the cursor is checked, so they are reported
		// even when the method returns null below.
		logSizeOfPlatformMetricsUploaded(sortedPlatformMetricFiles);

		// Used as the version for cache files whose name has no swver part.
		firstPlatformMetricsSoftwareVersion = mPlatformMetricsCollectorHelper
				.getEarliestVersion(sortedPlatformMetricFiles);

		MetricsDB metricsDb = getMetricsDatabase();
		MetricEventListBuilder listBuilder = metricsDb
				.createMetricEventListBuilder();

		SQLiteDatabaseWrapper db = metricsDb.getOpenHelper()
				.getWritableDatabase();

		try {
			Cursor cursor = listBuilder.queryForMetricEvents(db);
			// Returning null here leaves the platform files and the metrics database untouched.
			if (null == cursor) {
				return null;
			}

			try {
				cursor.moveToFirst();

				List<MetricEvent> appMetricEvents = getAppMetricEvents(
						listBuilder, cursor, metricsSubmitted);

				// With no app events, appLine and appMetricTime stay null. The refill below then
				// breaks out before any time comparison.
				if (!appMetricEvents.isEmpty()) {
					appLine = appMetricEvents.get(appLineIndex);
					appMetricTime = TimeUtils.toJavaDate(appLine.getTime());
				}

				for (PlatformMetricFile platformMetricFile : sortedPlatformMetricFiles) {
					Scanner fileScanner = null;
					try {
						LogFileVersion platformMetricsSoftwareVersion = platformMetricFile
								.getCurrentLogFileVersion(firstPlatformMetricsSoftwareVersion);

						fileScanner = new Scanner(platformMetricFile.metricFile);

						platformLineUsed = true;

						// Keeps going while a platform line is pending or the file has more lines.
						while (!(platformLineUsed && !fileScanner.hasNext())) {

							// fetch the next batch of app events once the current one is used up
							if (isEndOfAppMetricEventList(appMetricEvents,
									appLineIndex)) {
								appLineIndex = 0;
								appMetricEvents = getAppMetricEvents(
										listBuilder, cursor, metricsSubmitted);
								if (!isEndOfAppMetricEventList(appMetricEvents,
										appLineIndex)) {
									appLine = appMetricEvents.get(appLineIndex);
									appMetricTime = TimeUtils
											.toJavaDate(appLine.getTime());
								} else {
									// No app events are left, so merging stops. The pending line
									// and the rest of the file are copied below.
									break;
								}
							}

							if (platformLineUsed) {
								// nextLine() strips the line terminator, so one is added back. The
								// first space-separated token is parsed as yyMMdd:HHmmss.
								pLine = fileScanner.nextLine() + "\n";
								if (null == pLine) {
									throw new IllegalArgumentException(
											"platfrom metric cannot be null");
								} else {
									platformMetricTime = TimeUtils
											.stringToJavaDate(
													pLine.split(" ")[0],
													"yyMMdd:HHmmss");
								}
							} else {
								// Reached after an app event was written, so the event now at
								// appLineIndex becomes the comparison point.
								appLine = appMetricEvents.get(appLineIndex);
								appMetricTime = TimeUtils.toJavaDate(appLine
										.getTime());
							}

							// Only a strictly earlier platform line goes first. On equal times the
							// app event is written first.
							if (platformMetricTime.compareTo(appMetricTime) < 0) {
								logWriter.writeLine(
										platformMetricsSoftwareVersion, pLine);
								platformLineUsed = true;
							} else {
								logWriter.writeEvents(appLine);
								appLineIndex++;
								// pLine stays pending and is compared again with the next app
								// event.
								platformLineUsed = false;
							}
						}

						// Writes the platform line that was still pending when the loop ended.
						if (!platformLineUsed) {
							logWriter.writeLine(platformMetricsSoftwareVersion,
									pLine);
						}
						// App events are used up, so the remaining lines are copied in file order.
						while (fileScanner.hasNext()) {
							pLine = fileScanner.nextLine() + "\n";
							logWriter
									.writeLine(platformMetricsSoftwareVersion,
											pLine);
						}
					} finally {
						// The file is deleted whenever it was opened, including when writing threw
						// part way through.
						if (null != fileScanner) {
							fileScanner.close();
							platformMetricFile.delete();
						}
					}
				}
				// Writes what is left of the current batch. appMetricTime follows the last app
				// event written.
				appLine = writeAppMetricEventList(logWriter, appMetricEvents,
						appLineIndex);
				if (appLine != null) {
					appMetricTime = TimeUtils.toJavaDate(appLine.getTime());
				}

				// Drains the remaining metrics from the cursor once all platform files are done.
				while (!cursor.isAfterLast()) {
					appMetricEvents = getAppMetricEvents(listBuilder, cursor,
							metricsSubmitted);
					appLine = writeAppMetricEventList(logWriter,
							appMetricEvents, 0);
					if (appLine != null) {
						appMetricTime = TimeUtils.toJavaDate(appLine.getTime());
					}
				}
			} finally {
				// Per-package sizes are reported even if writing failed.
				reportAllMetricSize(metricsSubmitted);
				cursor.close();
			}
		} finally {
			db.close();
		}
		// The cut-off is the time of the last app event written. It stays null when none was
		// written.
		metricsDb.clearMetricsBeforeDate(appMetricTime);
		metricsDb.cleanPackageInventories();
		return DeviceEventUploadCache.EntryInfo.createWithTimestamp("PlatformAndAppMetrics",
				DeviceEventUploadCache.UploadPriority.High);
	}

	/**
	 * Writes the app metric events from the given index to the end of the list
	 * and returns the last one written, or null if none
	 */
	private MetricEvent writeAppMetricEventList(DetLogWriter logWriter,
			List<MetricEvent> appMetricEvents, int appLineIndex)
			throws IOException {

		MetricEvent metricEvent = null;

		while (!isEndOfAppMetricEventList(appMetricEvents, appLineIndex)) {
			metricEvent = appMetricEvents.get(appLineIndex);
			logWriter.writeEvents(metricEvent);
			appLineIndex++;
		}

		return metricEvent;
	}

	/**
	 * Gets the next non-empty list of events for a single metric from the cursor
	 */
	private List<MetricEvent> getAppMetricEvents(
			MetricEventListBuilder listBuilder, Cursor cursor,
			HashMap<String, Integer> metricsSubmitted) {

		List<MetricEvent> appMetricEvents = new ArrayList<MetricEvent>();

		// Skips metrics that yield no events, so an empty list comes back only once the cursor is
		// past the end.
		while (!cursor.isAfterLast() && appMetricEvents.isEmpty()) {
			appMetricEvents = listBuilder.collectEventsForSingleMetric(cursor);
		}
		// Sizes are counted when events are fetched, not when they are written.
		recordSizeOfAppMetricsUploaded(metricsSubmitted, appMetricEvents);

		return appMetricEvents;
	}

	/**
	 * Log how much data is being uploaded for platform metrics
	 */
	private void logSizeOfPlatformMetricsUploaded(
			Set<PlatformMetricFile> metricFiles) {
		int totalPlatformMetricsSize = 0;

		for (PlatformMetricFile file : metricFiles) {
			// += narrows each long length to int, so a total above Integer.MAX_VALUE wraps.
			totalPlatformMetricsSize += file.metricFile.length();
		}

		String OSpackageName = ((DeviceInfo) mContext.getSystemService("dcp_device_info")).getOSPackageName();

		MetricsAndLogsMetrics.metricsSubmitted(OSpackageName,
				totalPlatformMetricsSize);
	}

	/**
	 * Adds the size of the given app metric events to the per-package totals
	 */
	private void recordSizeOfAppMetricsUploaded(
			HashMap<String, Integer> metricsSubmitted,
			List<MetricEvent> appMetricEvents) {
		int size;
		for (MetricEvent event : appMetricEvents) {
			String pkg = event.getPackage();
			size = 0;
			if (metricsSubmitted.containsKey(pkg)) {
				size = metricsSubmitted.get(pkg);
			}

			// Size counts characters of the formatted event, not bytes. For example, events of 120
			// and 80 characters for one package give 200.
			metricsSubmitted.put(event.getPackage(), size
					+ event.getFormattedEvent().length());
		}
	}

	/**
	 * Log how much data is being uploaded by a given package.
	 */
	private void reportAllMetricSize(HashMap<String, Integer> metricsSubmitted) {
		for (Map.Entry<String, Integer> entry : metricsSubmitted.entrySet()) {
			MetricsAndLogsMetrics.metricsSubmitted(entry.getKey(),
					entry.getValue());
		}
	}

	/**
	 * Get the instance of MetricsDB
	 */
	protected MetricsDB getMetricsDatabase() {
		return MetricsDBHolder.getInstance(mContext);
	}

	/**
	 * Package-private. Replaces the helper created in the constructor.
	 */
	void setPlatformMetricsCollectorHelper(
			PlatformMetricsCollectorHelper platformMetricsCollectorHelper) {
		mPlatformMetricsCollectorHelper = platformMetricsCollectorHelper;
	}

	/**
	 * Returns true if there is no more appMetricEvent at or after the given index
	 */
	private boolean isEndOfAppMetricEventList(
			List<MetricEvent> appMetricEvents, int appEventindex) {
		// Also true for an empty list at index 0.
		return appEventindex >= appMetricEvents.size();
	}
}
