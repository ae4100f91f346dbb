package com.amazon.dcp.metrics;

import android.content.Context;
import android.os.DropBoxManager;
import android.util.Log;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.PatternHelpers;
import com.amazon.dcp.framework.ServiceWrappingContext;

import java.util.regex.Pattern;

/**
 * DropBoxEntryProcessor implementation for tombstone DropBox entries.
 *
 * These entries are rendered like so:
 *              Build fingerprint: 'bootleg/full_keyjane/keyjane:4.0/IMM76D/eng.20121205.181811:eng/test-keys'
 *              Revision: '0'
 *                 pid: 4183, tid: 4226 >>> com.amazon.test <<<
 *                 signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0f148499
 *                  r0 00000000  r1 46e08c60  r2 0f148499  r3 00000001
 *                  r4 473155b0  r5 46c848c8  r6 46d24c60  r7 00000029
 *                  r8 0f148499  r9 46c94cb0  sl 473155b8  fp 400ca1b8
 *                  ip 473155ac  sp 473155a8  lr afd12758  pc 473155b0  cpsr 00000030
 *                  d0  0000000000000001  d1  0000000000000000
 *                  d2  0000000000000001  d3  000000000000fa00
 *                  d4  0000000000000000  d5  0000000000000000
 *                  d6  0000000000000000  d7  0000000000000000
 *                  d8  0000000000000000  d9  0000000000000000
 *                  d10 0000000000000000  d11 0000000000000000
 *                  d12 0000000000000000  d13 0000000000000000
 *                  d14 0000000000000000  d15 0000000000000000
 *                  d16 0000000000000000  d17 0000000000000000
 *                  d18 0000000000000000  d19 0000000000000000
 *                  d20 0000000000000000  d21 0000000000000000
 *                  d22 0000000000000000  d23 0000000000000000
 *                  d24 0000000000000000  d25 0000000000000000
 *                  d26 0000000000000000  d27 0000000000000000
 *                  d28 0000000000000000  d29 0000000000000000
 *                  d30 0000000000000000  d31 0000000000000000
 *                  scr 00000000
 *
 *                  backtrace:
 *                      #00  pc 473155b0  >>> /data/app/com.amazon.test-1.apk <<<
 *                      #01  pc 00014d08  /system/lib/libdvm.so (dalvik_call_native_method)
 *                      #02  pc 00014022  /system/lib/libdvm.so (dvmCallMethodA(Thread*, Method const*, Object*, bool, JValue*, unsigned int*)+49
 *                      #03  pc 00013f7c  /system/lib/libdvm.so (dvmCallMethodV(Thread*, Method const*, Object*, bool, JValue*, std::__va_list)+35
 *                      ...
 */
public class TombstoneDropBoxEntryProcessor extends DropBoxEntryProcessor {
    private static final String TAG = TombstoneDropBoxEntryProcessor.class.getName();

    // *** Constants ***

    // "#00 pc 00008dd4  /system/lib/libwebcore.so"
    private static final Pattern STACKFRAME_IDENTIFIER =
            Pattern.compile("#\\d+\\s+pc\\s+([\\w\\d]+\\s+[\\./\\w\\d]+)");

    // "Build fingerprint: 'bootleg/full_keyjane/keyjane:4.0/IMM76D/eng.20121205.181811:eng/test-keys'"
    private static final Pattern BUILD_NUM_IDENTIFIER =
            Pattern.compile("Build fingerprint: '[:\\w\\d/.]*/([^/]+):");

    // "  pid: 4183, tid: 4226  >>> com.amazon.test <<<"
    private static final Pattern PACKAGE_IDENTIFIER =
            Pattern.compile("pid: \\d+, tid: \\d+  >>> ([./\\w\\d]+) <<<");

    // "lastota.*"
    private static final Pattern STATE_PATTERN =
            Pattern.compile("lastota\\..*");

    // UploadPriority for this type of metric
    private static final DeviceEventUploadCache.UploadPriority UPLOAD_PRIOIRTY =
            DeviceEventUploadCache.UploadPriority.Medium;

    // *** Member Variables ***

    private String mPackage;
    private DeviceInfo.VersionInfo mVersionInfo;
    /**
     * Captured frames are appended with no separator, for example "00008dd4
     * /system/lib/libwebcore.so" followed directly by the next frame. The result feeds the
     * fingerprint.
     */
    private StringBuffer mStackTrace;
    /**
     * Stays null unless a line names a known library. A later matching line overwrites an earlier
     * one.
     */
    private CauseOfCrash mCauseOfCrash;
    private final ServiceWrappingContext mContext;

    /**
     * Create a new entry processor with the given DropBox.Entry.
     * @param entry The entry to process.
     */
    public TombstoneDropBoxEntryProcessor(DropBoxManager.Entry entry, Context context) {
        super(entry, context);

        mVersionInfo = null;
        mPackage = null;
        mStackTrace = new StringBuffer();
        // Used only for the package-to-friendly-name lookup when recording the processed-tombstone
        // metric.
        mContext = new ServiceWrappingContext(context);
    }

    /**
     * For tombstones, return a single pattern that treats anything after
     * "lastota." as part of the capture.
     */
    @Override
    public Pattern[] getStatePatterns() {
        return new Pattern[] { STATE_PATTERN };
    }

    /**
     * Values are checked in declaration order, so a line naming both libraries is attributed to
     * AdobeFlash.
     */
    private enum CauseOfCrash {
        AdobeFlash("libflashplayer.so", "AdobeFlash"),
        WebKit("libwebcore.so", "WebKit");

        private final String mLibName;
        private final String mFriendlyName;

        private CauseOfCrash(String mLibName, String friendlyName) {
            this.mLibName = mLibName;
            mFriendlyName = friendlyName;
        }

        public String getFriendlyName() {
            return mFriendlyName;
        }

        public static CauseOfCrash getCauseOfCrashFromStackLine(String line) {
            for (CauseOfCrash cause : values()) {
                // Plain substring test, so any line containing the library file name matches.
                if (line.contains(cause.mLibName)) {
                    return cause;
                }
            }

            return null;
        }
    }

    /**
     * Checks run in a fixed order: package, build fingerprint, then crash cause, and stack frame or
     * terminator. A package or fingerprint line is never tested against a later pattern; every
     * other line is checked for a crash cause.
     * Returning true asks for the next line.
     */
    @Override
    protected boolean innerProcessLine(String line) {
        String packageName = PatternHelpers.getFirstGroupOfMatch(PACKAGE_IDENTIFIER, line);
        if (packageName != null) {
            // A later package line overwrites an earlier one.
            mPackage = packageName;
        } else {
            String build = PatternHelpers.getFirstGroupOfMatch(BUILD_NUM_IDENTIFIER, line);
            if (build != null) {
                // The last fingerprint line wins. Its build segment, for example "IMM76D" from the
                // sample header, is what gets parsed.
                mVersionInfo = getDeviceInfo().parseVersionString(build);
            } else {
                String method = PatternHelpers.getFirstGroupOfMatch(STACKFRAME_IDENTIFIER, line);
                // Check whether the line, a stack frame or not, names a known crashing library.
                CauseOfCrash cause = CauseOfCrash.getCauseOfCrashFromStackLine(line);
                if (cause != null) {
                    mCauseOfCrash = cause;
                }
                if (method != null) {
                    mStackTrace.append(method);
                } else {
                    // Signal that we should stop processing lines when we reach the final line
                    // of signifying a termination of the stack trace data..
                    // 		"--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---"
                    if ("--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---".equals(line)) {
                        // Stops reading at the separator line. Anything after it in the entry is
                        // not processed.
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Process information collected to generate an EntryInfo object referencing
     * the drop box entry.
     * @param entry The entry just processed.
     */
    @Override
    protected DeviceEventUploadCache.EntryInfo completed(DropBoxManager.Entry entry) {
        // Stays null when no package line was seen, so the entry is dropped.
        DeviceEventUploadCache.EntryInfo result = null;

        // Make sure that this tombstone is not corrupted or something else.
        // We should always at the least have the name of the package that
        // crashed. If we don't, drop the entry on the floor.
        if (mPackage == null) {
            Log.w(TAG, "Failed to process tombstone because it was corrupted or invalid. Skipping entry.");
        } else {
            String tag = mPackage;
            if (mCauseOfCrash != null) {
                // For example "com.amazon.test" becomes "com.amazon.test[WebKit]".
                tag += String.format("[%s]", mCauseOfCrash.getFriendlyName());
            }

            String stackTrace = mStackTrace.toString();
            // The last argument joins the tag with the concatenated frames. Tombstones from the
            // same package and cause therefore differ in this input only by their frames.
            String fingerprint = createTag(entry, mPackage, tag, tag + stackTrace);

            // Record that we processed a tombstone
            MetricsAndLogsMetrics.processedTombstoneDropBoxEntry(AmazonPackageLookup.packageNameToAmazonFriendlyName(mContext, mPackage));

            //we can lookup the target build info
            if (mVersionInfo != null) {
                // NOTE: There might be a better way to rank tombstones by version, but this
                // is probably fine for now.  Older builds will naturally percolate to the bottom.
                result = new DeviceEventUploadCache.EntryInfo(fingerprint, mVersionInfo.buildNumber, UPLOAD_PRIOIRTY);
            } else {
                // We don't know what the version info is.
                result = new DeviceEventUploadCache.EntryInfo(fingerprint, UPLOAD_PRIOIRTY);
            }
        }

        return result;
    }
}
