/*
 * Turns a crash report received as text into a queued upload entry. handleCrash reads the whole
 * report and pulls out the crash ID, a version string and the app's version code with
 * line-anchored regexes. From these it builds an upload tag of the form
 * CS.crashreport.<domain>.v<appVersion>.<crashId>.<GMT time>. It then caches a
 * DeviceEventCollector that writes each report line under the domain. Nothing is cached when the
 * debug-upload setting is on or no "Crash ID:" line is found.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.framework.PatternHelpers;
import com.amazon.dcp.settings.SettingBoolean;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class CrashEventHandler {
    public static final String TAG = CrashEventHandler.class.toString();

    /**
     * MULTILINE lets ^ and $ match at each line, so group 1 is the rest of the "Crash ID:" line.
     */
    private static final Pattern CRASH_ID_PATTERN = Pattern.compile("^Crash ID: (.*)$", Pattern.MULTILINE);

    /**
     * Matches the "androidBuildVersion : value" line of the complete-details section, allowing any
     * number of spaces around the colon.
     */
    private static final Pattern OS_VERSION_PATTERN = Pattern.compile("^androidBuildVersion *: *(.*)$",
            Pattern.MULTILINE);

    private static final Pattern PACKAGE_VERSION_PATTERN = Pattern.compile("^Package Version: (.*)$",
            Pattern.MULTILINE);

    /**
     * Only an all-digit value matches; anything else leaves the app version at 0.
     */
    private static final Pattern PACKAGE_VERSION_CODE_PATTERN = Pattern.compile("^packageVersionCode : (\\d+)$",
            Pattern.MULTILINE);

    private final Context mContext;

    private static final SettingBoolean DONT_UPLOAD_DEBUG_INFO_SETTINGS =
        new SettingBoolean("internal.test.dont.upload.debug.info", false /* by default, upload diagnostic info */);
    /**
     * Chooses whether the OS build version or the package version name is read from the report.
     */
    private static final SettingBoolean IS_AMAZON_DEVICE = new SettingBoolean("is_amazon_device", false);

    public CrashEventHandler(Context context) {
        mContext = context;

    }

    public void handleCrash(String domain, final InputStreamReader crashReader) throws IOException {
        Log.d(TAG, "Crash Report received!");

        if (DONT_UPLOAD_DEBUG_INFO_SETTINGS.getValue()) {
            Log.w(TAG, "Skipping crash report since crash reporting is turned off.");
        } else {
            // Counted before parsing, so reports with no crash ID are still counted.
            MetricsAndLogsMetrics.processedCrashReport(domain);

            final String crashReport = IOUtils.toString(crashReader);
            Matcher m = CRASH_ID_PATTERN.matcher(crashReport);
            String crashId = null;
            // find takes only the first matching line.
            if (m.find()) {
                crashId = m.group(1);
                Log.i(TAG, String.format("Received a crash report, length %d bytes, id %s.", crashReport.length(), crashId));
            } else {
                Log.w(TAG, String.format("Received a crash report, length %d bytes, unknown CrashID.", crashReport.length()));
            }

            DeviceInfo deviceInfo = DeviceInfoHolder.getInstance(mContext);

            // Selects OS_VERSION_PATTERN when the setting is true, else PACKAGE_VERSION_PATTERN.
            final Pattern versionPattern = (IS_AMAZON_DEVICE.getValue() ? OS_VERSION_PATTERN : PACKAGE_VERSION_PATTERN);
            m = versionPattern.matcher(crashReport);
            String crashVersion = null;
            if (m.find()) {
                crashVersion = m.group(1);
                Log.i(TAG, String.format("Crash OS Version: %s", crashVersion));
            }

            int softwareVersion;
            // crashVersion is still null if nothing matched. Whenever no VersionInfo comes back,
            // the device's current build number is used instead.
            DeviceInfo.VersionInfo versionInfo = deviceInfo.parseVersionString(crashVersion);
            if (versionInfo == null) {
                Log.w(TAG, "Couldn't parse version from crash report, defaulting to current version");
                softwareVersion = deviceInfo.getBuildNumber();
            } else {
                softwareVersion = versionInfo.buildNumber;
            }

            // extract the version code of the app that generated the crash
            String versionCodeStr = PatternHelpers.getFirstGroupOfMatch(PACKAGE_VERSION_CODE_PATTERN, crashReport);
            int appVersion;
            if (versionCodeStr == null) {
                Log.e(TAG, "No version code found in the crash report. Defaulting to 0");
                appVersion = 0;
            } else {
                // The regex guarantees digits, but a digit string beyond int range makes parseInt
                // throw NumberFormatException.
                appVersion = Integer.parseInt(versionCodeStr);
            }

            // CS.crashreport.<Domain>.v<appVersion>.<CrashId>.<Current Time (GMT)>
            final String domainName = domain.replace("/", ""); // domain should not have slashes

            // Produces a 14-digit yyyyMMddHHmmss stamp in GMT, so tags do not depend on the device
            // time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            final String currentTimeStampGMT = dateFormat.format(new Date());

            // For example, domain "a/b", app version 12 and crash ID 3f2a give
            // "CS.crashreport.ab.v12.3f2a." followed by the stamp. The tag is built before the
            // null check but is only used when crashId is set.
            final String uploadTag = String.format("CS.crashreport.%s.v%d.%s.%s", domainName, appVersion, crashId, currentTimeStampGMT);

            Log.i(TAG, String.format("Crash sent from %s with app version %d and OS version %d", domain, appVersion, softwareVersion));

            if (crashId == null) {
                Log.e(TAG, "Error parsing crash report");
            } else {
                final int softwareVersionCopy = softwareVersion;

                final DeviceEventUploadCache eventCache = new DeviceEventUploadCache(mContext);
                eventCache.cacheEvents(
                        new DeviceEventCollector(MetricsAndLogsMetrics.sCrashReporterComp.getComponent(), mContext) {
                            @Override
                            public DeviceEventUploadCache.EntryInfo writeEventRecords(DetLogWriter logWriter) throws IOException {
                                // Splitting on "\n" drops trailing empty lines and keeps any "\r".
                                // Lines are written under the domain as given, slashes included.
                                for (final String line : crashReport.split("\n")) {
                                    logWriter.writeLine(domain, line);
                                }

                                // Tags the entry with the software version found above and Medium
                                // upload priority.
                                return new DeviceEventUploadCache.EntryInfo(uploadTag, softwareVersionCopy, DeviceEventUploadCache.UploadPriority.Medium);
                            }
                        }
                );

            }

        }
    }
}
