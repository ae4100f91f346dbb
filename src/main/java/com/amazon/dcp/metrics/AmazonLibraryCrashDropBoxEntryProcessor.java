/*
 * Scans a DropBox crash entry line by line, keeping the parsed build version, the sixth line as
 * the cause, and every stack frame that matches the library pattern. completed reads the state
 * built up by the innerProcessLine calls, so it only gives a useful result after all lines have
 * been fed in. It returns null when no frame matched; otherwise it builds a tag keyed by the first
 * matched library and counts the crash.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.os.DropBoxManager;
import android.util.Log;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.PatternHelpers;

import java.util.regex.Pattern;

/**
 * Identifies crashes where at least one line of the stack trace came from an Amazon library.
 */
public class AmazonLibraryCrashDropBoxEntryProcessor extends DropBoxEntryProcessor {
    private static final String TAG = AmazonLibraryCrashDropBoxEntryProcessor.class.getName();

    /**
     * Group 1 is the segment just before the colon that follows the last slash, e.g. "Build:
     * a/b/c/1234:user" gives "1234".
     */
    private static final Pattern BUILD_IDENTIFIER = Pattern.compile("Build: [:\\w\\d/.]*/([^/]+):");
    /**
     * Group 1 is the frame's class path up to the first dot after the fixed prefix, so each
     * library is keyed by its first package segment below that prefix.
     */
    private static final Pattern AMAZON_STACK_TRACE_IDENTIFER = Pattern.compile("\\s+at (com\\.amazon\\.\\w+)");
    private static final Pattern STATE_PATTERN = Pattern.compile("lastota\\..*");
    private final static DeviceEventUploadCache.UploadPriority UPLOAD_PRIOIRTY = DeviceEventUploadCache.UploadPriority.Medium;

    /**
     * Matched frames are joined with no separator and become part of the identifier in completed.
     */
    private final StringBuilder mAmazonStackTrace = new StringBuilder();
    private DeviceInfo.VersionInfo mVersionInfo;
    private String mAmazonLibraryName;
    private String mCause;
    /**
     * Counts every line passed in, build lines included, so the cause is the sixth line of the
     * entry overall.
     */
    private int mLineCount = 0;

    public AmazonLibraryCrashDropBoxEntryProcessor(DropBoxManager.Entry entry, Context mContext) {
        super(entry, mContext);
    }

    @Override
    public Pattern[] getStatePatterns() {
        return new Pattern[] { STATE_PATTERN };
    }

    @Override
    protected boolean innerProcessLine(String trimedLine) {
        ++mLineCount;
        final String buildNumber = PatternHelpers.getFirstGroupOfMatch(BUILD_IDENTIFIER, trimedLine);
        if (buildNumber != null) {
            mVersionInfo = getDeviceInfo().parseVersionString(buildNumber);
            return true;
        }

        // If the sixth line is a build line, the check above has already returned, and mCause
        // stays null.
        if (mLineCount == 6) {
            mCause = trimedLine;
            return true;
        }

        final String amazonIdentifer = PatternHelpers.getFirstGroupOfMatch(AMAZON_STACK_TRACE_IDENTIFER, trimedLine);
        if (amazonIdentifer != null) {
            // Only the first matching frame names the library; later frames only extend the trace.
            if (mAmazonLibraryName == null) {
                mAmazonLibraryName = amazonIdentifer;
            }
            mAmazonStackTrace.append(trimedLine);
            return true;
        }


        // processing stops once the next log buffer begins
        return !trimedLine.startsWith("--------- beginning of");
    }

    @Override
    protected DeviceEventUploadCache.EntryInfo completed(DropBoxManager.Entry entry) {
        String tag = null;

        if (mAmazonLibraryName == null) {
            Log.d(TAG, String.format("Entry %s lacked a amazon library in the stack trace. Skipping entry.", entry.getTag()));
            return null;
        }

        // A null cause becomes the text "null" here, so crashes with the same library, cause and
        // frames give the same identifier.
        String identifer = mAmazonLibraryName + mCause + mAmazonStackTrace.toString();
        tag = createTag(entry, mAmazonLibraryName, (Integer) null, identifer);
        MetricsAndLogsMetrics.processedAmazonLibraryCrashReport(mAmazonLibraryName);

        // The build number is included only when a build line was parsed.
        return mVersionInfo != null
            ? new DeviceEventUploadCache.EntryInfo(tag, mVersionInfo.buildNumber, UPLOAD_PRIOIRTY)
            : new DeviceEventUploadCache.EntryInfo(tag, UPLOAD_PRIOIRTY);
    }
}
