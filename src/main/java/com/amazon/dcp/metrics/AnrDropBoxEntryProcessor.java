/*
 * Parses an ANR DropBox entry line by line. Header lines fill in the activity, subject, build
 * version, package and app version. Once the package's "Cmd line:" line appears, the stack trace
 * of that process is captured from the seventh line after it until the first blank line. completed
 * combines these fields into an upload tag and counts the ANR under the package's friendly name,
 * or returns null when no package line was found.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.os.DropBoxManager;
import android.util.Log;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.PatternHelpers;
import com.amazon.dcp.framework.ServiceWrappingContext;

import java.util.List;
import java.util.regex.Pattern;

public class AnrDropBoxEntryProcessor extends DropBoxEntryProcessor {
    private static final String TAG = AnrDropBoxEntryProcessor.class.getName();

    /**
     * The "Cmd line:" match sets the counter to 0 and each later line adds one, so the seventh
     * line after the match is the first one appended.
     */
    private static final Integer LINES_UNTIL_STACK_TRACE = 7;

    private static final Pattern ACTIVITY_IDENTIFIER = Pattern.compile("Activity: (.*)");
    private static final Pattern SUBJECT_IDENTIFIER = Pattern.compile("Subject: (.*)");
    private static final Pattern BUILD_IDENTIFIER = Pattern.compile("Build: [:\\w\\d/.]*/([^/]+):");
    /**
     * The code reads the first two entries from getAllMatches as package and version, e.g.
     * "Package: com.example.app v42" gives "com.example.app" and 42.
     */
    private static final Pattern PACKAGE_AND_APP_VERSION_IDENTIFIER = Pattern.compile("Package:\\s+(\\S+)\\s+v(\\d+)");
    private static final Pattern STATE_PATTERN = Pattern.compile("lastota\\..*");
    private final static DeviceEventUploadCache.UploadPriority UPLOAD_PRIOIRTY = DeviceEventUploadCache.UploadPriority.Medium;

    private StringBuilder mStackTrace = new StringBuilder();
    private String mPackage;
    private Integer mAppVersion;
    private String mSubject;
    private String mActivity;
    private DeviceInfo.VersionInfo mVersionInfo;

    /**
     * Null until the package's "Cmd line:" line is seen; after that it counts the lines that
     * follow.
     */
    private Integer mLinesSinceProcessAnrSeen;

    private final ServiceWrappingContext mContext;

    public AnrDropBoxEntryProcessor(DropBoxManager.Entry entry, Context context) {
        super(entry, context);
        mContext = new ServiceWrappingContext(context);
    }

    @Override
    public Pattern[] getStatePatterns() {
        return new Pattern[] { STATE_PATTERN };
    }

    @Override
    protected boolean innerProcessLine(String trimedLine) {
        // The header checks run in order and each returns early, so a matching line is never
        // tested against the later patterns or added to the stack trace.
        final String activity = PatternHelpers.getFirstGroupOfMatch(ACTIVITY_IDENTIFIER, trimedLine);
        if (activity != null) {
            mActivity = activity;
            return true;
        }

        final String subject = PatternHelpers.getFirstGroupOfMatch(SUBJECT_IDENTIFIER, trimedLine);
        if (subject != null) {
            mSubject = subject;
            return true;
        }

        final String buildNumber = PatternHelpers.getFirstGroupOfMatch(BUILD_IDENTIFIER, trimedLine);
        if (buildNumber != null) {
            mVersionInfo = getDeviceInfo().parseVersionString(buildNumber);
            return true;
        }

        final List<String> packageInformation = PatternHelpers.getAllMatches(PACKAGE_AND_APP_VERSION_IDENTIFIER, trimedLine);
        if (packageInformation.size() > 0) {
            mPackage = packageInformation.get(0);
            // A version too large for an int makes parseInt throw NumberFormatException.
            mAppVersion = Integer.parseInt(packageInformation.get(1));
            return true;
        }

        // This needs the package line first and fires only once, because the counter must still be
        // null.
        if (mPackage != null && mLinesSinceProcessAnrSeen == null && trimedLine.contains(String.format("Cmd line: %s", mPackage))) {
            mLinesSinceProcessAnrSeen = 0;
        }
        else if (mLinesSinceProcessAnrSeen != null) {
            ++mLinesSinceProcessAnrSeen;
            if (LINES_UNTIL_STACK_TRACE <= mLinesSinceProcessAnrSeen) {
                mStackTrace.append(trimedLine);
                // Once capture has begun, an empty or whitespace-only line is appended and then
                // returns false, which ends the stack trace.
                return !trimedLine.trim().isEmpty();
            }
        }

        // processing stops once the next log buffer begins
        return !trimedLine.contains("----- beginning of /dev/log/");
    }

    @Override
    protected DeviceEventUploadCache.EntryInfo completed(DropBoxManager.Entry entry) {
        String tag = null;

        // Without a package line there is nothing to tag or count.
        if (mPackage == null) {
            Log.w(TAG, "Failed to process ANR because it was corrupted or invalid. Skipping entry.");
            return null;
        }

        // Missing subject or activity values become the text "null" in the identifier.
        String identifer = mPackage + mSubject + mActivity + mStackTrace.toString();
        tag = createTag(entry, mPackage, mAppVersion, identifer);
        MetricsAndLogsMetrics.processedAnrDropBoxEntry(AmazonPackageLookup.packageNameToAmazonFriendlyName(mContext, mPackage));

        return mVersionInfo != null
            ? new DeviceEventUploadCache.EntryInfo(tag, mVersionInfo.buildNumber, UPLOAD_PRIOIRTY)
            : new DeviceEventUploadCache.EntryInfo(tag, UPLOAD_PRIOIRTY);
    }
}
