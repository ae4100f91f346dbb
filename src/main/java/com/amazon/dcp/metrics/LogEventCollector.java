package com.amazon.dcp.metrics;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.framework.ProcessHelpers;
import com.amazon.dcp.framework.StreamHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Logcat event collector
 *
 * NOTE: This is meant to collect event information meant for metrics.  To collect device logs
 * do that directly with the LogcatCommand.
 */
public class LogEventCollector extends DeviceEventCollector {

    /*
     * Constants
     */
    public static final String LOG_CACHE_FILE_NAME = "log_cache";
    /**
     * Size limit per cache file in kilobytes, passed to logcat as -r. With the default count of
     * 20, the rotated cache tops out at 256 × 20 = 5120 KB.
     */
    public static final int DEFAULT_MAX_LOG_FILE_SIZE = 256;
    public static final int DEFAULT_MAX_LOG_FILE_COUNT = 20;

    /*
     * Private members
     */
    private static final String TAG = LogEventCollector.class.getName();
    private final Context mContext;
    /**
     * Non-null only between a successful start and stopLogCaptureProcess. While it is set, further
     * start calls do nothing. It stays null if launching logcat throws, so a later start can
     * retry.
     */
    private Process mLogCollectorProcess;

    /**
     * Creates a new instance of the {@link LogEventCollector} class.
     *
     * @param ctx A {@link Context} that the event collector can use for various
     *            purposes.
     */
    public LogEventCollector(Context ctx) {
        super("LogCat", "LogCat", null, ctx);
        mContext = ctx;
    }

    /**
     * Writes event records using the specified log writer.
     *
     * @param detLogWriter The log writer to write the event records.
     * @throws java.io.IOException Problem writing event records
     * @return the DeviceEventUploadCache.EntryInfo representing the set of detlog records
     *         written.
     */
    @Override
    public DeviceEventUploadCache.EntryInfo writeEventRecords(DetLogWriter detLogWriter)
            throws IOException {
        // NOTE: All of the file streams are opened before any of them is dumped (for upload).
        List<InputStream> logFileStreams = openLogCacheFileStreams();
        // Every stream opened above is closed in the finally block, even if a dump throws partway
        // through the list.
        try {
            for (InputStream fileStream : logFileStreams) {
                dumpLogCacheFileForUpload(fileStream, detLogWriter);
            }
        } finally {
            for (InputStream fileStream : logFileStreams) {
                StreamHelpers.closeStream(fileStream);
            }
        }
        // Returned even when no cache file could be opened or a file failed to parse; those cases
        // are only logged.
        return DeviceEventUploadCache.EntryInfo.createWithTimestamp(
                "Logcat", DeviceEventUploadCache.UploadPriority.High);
    }

    /**
     * Opens streams for the log cache files, oldest first.  The order is taken from the
     * file modification dates, so the lines are parsed in the order they were logged.
     */
    private List<InputStream> openLogCacheFileStreams() {
        List<InputStream> result = new ArrayList<InputStream>();

        // Create a File object for the directory containing the logcat files.
        File logCacheDir = mContext.getFilesDir();
        // A prefix match picks up the base cache file and also the rotated files that logcat names
        // after it.
        File[] logCacheFiles = logCacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(LOG_CACHE_FILE_NAME);
            }
        });

        // Sort the list by oldest first.
        Arrays.sort(logCacheFiles, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Compares explicitly rather than subtracting, because the long difference would
                // not fit the int result. Files with equal times keep the order that listFiles
                // returned.
                return (lhs.lastModified() < rhs.lastModified()) ? -1 : ((lhs.lastModified() > rhs
                        .lastModified()) ? 1 : 0);
            }
        });

        // A file that cannot be opened is logged and skipped, so the list may be shorter than the
        // file array, or empty.
        for (File logCacheFile : logCacheFiles) {
            try {
                result.add(new FileInputStream(logCacheFile));
            } catch (FileNotFoundException ex) {
                Log.e(TAG, "Error opening cache file stream: " + logCacheFile.getName());
            }
        }
        return result;
    }

    /**
     * Template method for supporting custom parsing of the log cache. The default
     * implementation converts the contents of the cache file and writes them to the
     * {@link DetLogWriter}.
     *
     * @param logCacheFileStream The stream representing the log cache file.
     * @param detLogWriter The writer to write to.
     */
    protected void dumpLogCacheFileForUpload(InputStream logCacheFileStream,
            DetLogWriter detLogWriter) throws IOException {
        boolean success = LogcatParser.convertLogcatStream(logCacheFileStream, detLogWriter,
                LogcatCommand.LogcatFormat.THREADTIME);
        if (!success) {
            Log.w(TAG, "Error dumping log cache file for upload.");
        }
    }

    /**
     * Start the process that will collect the logs
     *
     * @param filters        The filters to pass to logcat
     * @param logCatBuffers  A list of LogCatBuffers to be included
     */
    public void startLogCaptureProcess(String[] filters, LogcatCommand.LogCatBuffer... logCatBuffers) {
        if (mLogCollectorProcess != null) {
            Log.w(TAG, "Log capture process already started");
            return;
        }

        // With no buffers there is nothing to capture. The field stays null, so a later call with
        // buffers can still start logcat.
        if (logCatBuffers == null || logCatBuffers.length == 0) {
            Log.i(TAG, "No Logcat buffers specified. Not Starting logcat");
            return;
        }

        // Clean up a previous logcat process running under our uid
        int logcatPid = -1;
        // A logcat left running under this uid would keep writing the same cache files alongside
        // the new one. Only the first match is killed.
        List<ProcessHelpers.ProcessInfo> processes = LogcatCommand.getLogcatProcessList();
        for (ProcessHelpers.ProcessInfo pi : processes) {
            if (pi.uid == android.os.Process.myUid()) {
                logcatPid = pi.pid;
                break;
            }
        }
        if (logcatPid != -1) {
            Log.i(TAG, "Killing existing logcat process: " + Integer.toString(logcatPid));
            android.os.Process.killProcess(logcatPid);
        }
        
        // Resolves into the files directory that openLogCacheFileStreams scans, so capture and
        // upload work on the same files.
        File logCacheFile = mContext.getFileStreamPath(LOG_CACHE_FILE_NAME);

        LogcatCommand logcatCommand = new LogcatCommand();
        logcatCommand.setBuffers(logCatBuffers);
        logcatCommand.setFilePath(logCacheFile.getPath());
        logcatCommand.setMaxNumFiles(getMaxLogCacheFileCount());
        logcatCommand.setMaxFileSizeKb(getMaxLogCacheFileSize());
        logcatCommand.setFormat(LogcatCommand.LogcatFormat.THREADTIME);

        // A null filter array leaves the command on its default "*" filter with nothing added.
        // Otherwise the getDCPFilters entries come first, then the caller's. If any entry fails
        // validation, setFilters keeps the default for the whole list.
        String[] combinedFilters = null;
        if (filters == null) {
            combinedFilters = null;
        } else {
            ArrayList<String> allFilters = new ArrayList<String>();
            allFilters.addAll(FilterHelpers.getDCPFilters(mContext));
            allFilters.addAll(Arrays.asList(filters));
            combinedFilters = allFilters.toArray(new String[0]);
        }
        logcatCommand.setFilters(combinedFilters);

        try {
            mLogCollectorProcess = logcatCommand.executeAsync();
        } catch (IOException e) {
            Log.e(TAG, "Error launching logcat");
        }
    }

    /**
     * Stops the log capture process for this event collector.
     */
    public void stopLogCaptureProcess() {
        if (mLogCollectorProcess != null) {
            mLogCollectorProcess.destroy();
            mLogCollectorProcess = null;
        }
    }

    /**
     * @return The maximum number of cache files we will use for the logCollector.
     */
    public int getMaxLogCacheFileCount() {
        // Overridable; the value becomes logcat's -n argument when capture starts.
        return DEFAULT_MAX_LOG_FILE_COUNT;
    }

    /**
     * @return The maximum size of each cache file we will use for log collection.
     */
    public int getMaxLogCacheFileSize() {
        // Overridable; the value is in kilobytes and becomes logcat's -r argument when capture
        // starts.
        return DEFAULT_MAX_LOG_FILE_SIZE;
    }
}
