package com.amazon.dcp.metrics;

import android.util.Log;

import com.DraroRa.Metrics.LogLevel;
import com.amazon.dcp.framework.ProcessHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A wrapper around the Logcat command in Android.
 *
 */
public final class LogcatCommand {
    private static final String TAG = LogcatCommand.class.getName();
    /**
     * Maps LogLevel to logcat's priority letters for tag:level filters. LogLevelDebug is sent as
     * V, so a debug request also admits verbose lines; LogcatParser reads both D and V back as
     * debug.
     */
    private static final HashMap<LogLevel, String> LOGLEVEL_TO_LOGCAT =
            new HashMap<LogLevel, String>() {
                {
                    put(LogLevel.LogLevelCritical, "F");
                    put(LogLevel.LogLevelError, "E");
                    put(LogLevel.LogLevelWarn, "W");
                    put(LogLevel.LogLevelInfo, "I");
                    put(LogLevel.LogLevelDebug, "V");
                    put(LogLevel.LogLevelOff, "S");
                }
            };
    /**
     * One wildcard filter: every tag at the command's level.
     */
    static final List<String> DEFAULT_FILTERS = Collections.unmodifiableList(
            Arrays.asList("*"));
    /**
     * A set, so repeated buffers collapse into one -b option. The order of the -b options is not
     * fixed.
     */
    private HashSet<LogCatBuffer> mIncludedBuffers = new HashSet<LogCatBuffer>();
    private List<String> mTagFilters = DEFAULT_FILTERS;
    private LogcatFormat mFormat = LogcatFormat.BRIEF;
    private LogLevel mLevel = LogLevel.LogLevelInfo;
    private String mFilePath = null;
    /**
     * -1, or any value of 0 or below, leaves the -r option out; the same holds for mMaxNumFiles
     * and -n.
     */
    private int mMaxFileSizeKb = -1;
    private int mMaxNumFiles = -1;
    /**
     * With -d, logcat writes what is buffered and exits. Without it, the process runs until it is
     * destroyed.
     */
    private boolean mDump = false;
    private boolean mClear = false;

    /**
     * Defines the format for command line output.
     */
    public enum LogcatFormat {
        /**
         * A concise view of the log.
         */
        BRIEF("brief"),
        /**
         * Logged in the format: M-DD HH:MM:SS.XXX  PID  TID  LEVEL  TAG: PID is a
         * LinuxProcess ID.
         */
        THREADTIME("threadtime"),
        /**
         * A format for use in conjunction with Metrics.
         */
        METRICS("metrics");

        private final String mValue;

        /**
         * Creates a new instance of the {@link LogcatFormat} enumeration using
         * the specified internal value.
         *
         * @param value The internal value.
         */
        LogcatFormat(String value) {
            mValue = value;
        }

        /**
         * Retrieves the internal value.
         *
         * @return The internal value.
         */
        public String value() {
            return mValue;
        }
    }

    /**
     * Defines the Log buffers.
     */
    public enum LogCatBuffer {
        /**
         * Represents the MAIN buffer
         */
        MAIN("main", "Main"),
        /**
         * Represents the RADIO buffer
         */
        RADIO("radio", "Radio"),
        /**
         * Represents the EVENTS buffer
         */
        EVENTS("events", "Event"),
        /**
         * Represents the METRICS buffer
         */
        METRICS("metrics", "Metric"),
        /**
         * Represents the Amazon buffer
         */
        AMAZON("amazon_main", "Amzn"),
        /**
         * Represents the System buffer
         */
        SYSTEM("system", "Sys");

        private final String mValue;
        private final String mTag;

        /**
         * Creates a new instance of the {@link LogCatBuffer} enumeration using
         * the specified internal value.
         *
         * @param value The internal value.
         * @param tag The tag value.
         */
        LogCatBuffer(String value, String tag) {
            mValue = value;
            mTag = tag;
        }

        /**
         * Retrieves the internal value
         *
         * @return The internal value.
         */
        public String value() {
            return mValue;
        }

        /**
         * Retrieves the tag value
         *
         * @return The tag value.
         */
        public String tag() {
            return mTag;
        }

        /**
         * A null array yields an empty array. Names that match no buffer are dropped without
         * notice, so the result can be shorter than the input; repeats are kept.
         */
        public static LogCatBuffer[] getBuffers(String... bufferNames) {
            LogCatBuffer[] result;
            if (bufferNames == null) {
                result = new LogCatBuffer[0];
            } else {
                List<LogCatBuffer> buffers = new ArrayList<LogCatBuffer>();
                for (String bufferName : bufferNames) {
                    LogCatBuffer buffer = getBuffer(bufferName);
                    if (buffer != null) {
                        buffers.add(buffer);
                    }
                }
                result = buffers.toArray(new LogCatBuffer[0]);
            }
            return result;
        }

        /**
         * Matches the lowercase value() string exactly, not the constant name: "system" finds
         * SYSTEM, but "SYSTEM" finds nothing. Returns null when nothing matches, including for a
         * null name.
         */
        public static LogCatBuffer getBuffer(String bufferName) {
            LogCatBuffer result = null;
            for (LogCatBuffer buffer : LogCatBuffer.values()) {
                if (buffer.value().equals(bufferName)) {
                    result = buffer;
                    break;
                }
            }
            return result;
        }

        /**
         * A new array on each call, so callers can change it freely. MAIN and EVENTS are not
         * included.
         */
        public static LogCatBuffer[] getAmazonDefaultBuffers() {
            return new LogCatBuffer[] { LogCatBuffer.AMAZON,  LogCatBuffer.METRICS, LogCatBuffer.SYSTEM, LogCatBuffer.RADIO };
        }
    }

    /**
     * Returns a list of the current Logcat processes.
     *
     * @return A list of logcat {@link ProcessHelpers.ProcessInfo} instances.
     */
    public static List<ProcessHelpers.ProcessInfo> getLogcatProcessList() {
        return ProcessHelpers.getRunningProcesses("logcat");
    }

    /**
     * Clears the logcat log.
     *
     * @param buffers
     *            The log buffers to clear.
     */
    public static void clearLog(LogCatBuffer... buffers) throws IOException {
        // -c empties the chosen buffers. The wait is capped at 10 seconds and its result is
        // ignored.
        LogcatCommand command = new LogcatCommand();
        command.setBuffers(buffers);
        command.setShouldClear(true);
        command.execute(10000);
    }

    /**
     * Saves the log with the specified format at the specified file path using
     * the specified log buffer.
     *
     * @param buffer
     *            The log buffer to save.
     * @param format
     *            The format in which to save the log.
     * @param filePath
     *            The file in which the log should be stored.
     */
    public static void saveLog(LogCatBuffer buffer, LogLevel level,
            LogcatFormat format, String filePath) throws IOException {
        // -1 for both limits leaves out -r and -n, so the output is a single file without
        // rotation.
        saveLog(buffer, level, format, filePath, -1, -1);
    }

    /**
     * Saves the log with the specified format with support for rotating log
     * files.
     *
     * @param buffer
     *            The log buffer to save.
     * @param format
     *            The format in which to save the log.
     * @param filePath
     *            The file in which the log should be stored.
     * @param maxFileSizeKb
     *            The maximum size of the file in Kilobytes; -1 for no limit.
     * @param maxNumFiles
     *            The maximum number of files in the rotating cache; -1 for no
     *            limit.
     */
    public static void saveLog(LogCatBuffer buffer, LogLevel level,
            LogcatFormat format, String filePath, int maxFileSizeKb,
            int maxNumFiles) throws IOException {
        LogcatCommand command = new LogcatCommand();
        command.setBuffers(buffer);
        command.setLevel(level);
        command.setFormat(format);
        command.setFilePath(filePath);
        command.setMaxFileSizeKb(maxFileSizeKb);
        command.setMaxNumFiles(maxNumFiles);
        // Dump mode makes logcat exit on its own, so the bounded wait in execute can complete.
        command.setShouldDump(true);

        int result = command.execute(10000);

        // A nonzero wait result is only logged; no exception reaches the caller.
        if (result != 0) {
            Log.e(TAG, String.format("Error running logcat: %d", result));
        }
    }

    /**
     * Executes the logcat command and waits for it to complete or until the
     * specified timeout is reached.
     *
     * @param timeoutms
     *            The timeout in milliseconds.
     * @return The result of waiting for the logcat process to complete.
     */
    public int execute(int timeoutms) throws IOException {
        Process proc = executeAsync();
        return ProcessHelpers.waitForProcessComplete(proc, timeoutms);
    }

    /**
     * Launches logcat immediately and immediately returns a reference to this running process.
     *
     * @return A reference to the running logcat {@link Process}.
     */
    public Process executeAsync() throws IOException {
        String logcatCommand = buildCommandString();
        Log.d(TAG, "Executing command: " + logcatCommand);
        // exec(String) splits the command on whitespace, so no option value may contain spaces,
        // including the file path or a filter.
        return Runtime.getRuntime().exec(logcatCommand);
    }

    public String buildCommandString() {
        String logcatLevel = LOGLEVEL_TO_LOGCAT.get(getLevel());
        String logcatFormat = getFormat().value();
        StringBuilder builder = new StringBuilder();
        // Example: buffer MAIN, THREADTIME, path log_cache, size 256, count 20, info level and the
        // default filters give "logcat -b main -v threadtime -f log_cache -r 256 -n 20 -s *:I".
        builder.append("logcat");

        if (getShouldDump()) {
            builder.append(" -d");
        }

        if (getShouldClear()) {
            builder.append(" -c");
        }

        for (LogCatBuffer bufname : mIncludedBuffers) {
            builder.append(" -b ").append(bufname.value());
        }
        builder.append(" -v ").append(logcatFormat);

        if (getFilePath() != null) {
            builder.append(" -f ").append(getFilePath());
        }

        if (getMaxFileSizeKb() > 0) {
            builder.append(" -r ").append(getMaxFileSizeKb());
        }

        if (getMaxNumFiles() > 0) {
            builder.append(" -n ").append(getMaxNumFiles());
        }

        // -s silences every tag by default, so only the tag:level pairs that follow produce
        // output.
        builder.append(" -s");
        for (String tag : mTagFilters) {
            builder.append(" ").append(tag).append(":").append(logcatLevel);
        }

        return builder.toString();
    }

    /**
     * The included log buffers.
     *
     * @return An immutable set of the included log buffers.
     */
    public Set<LogCatBuffer> getIncludedBuffers() {
        // A read-only view that follows later setBuffers calls, not a snapshot.
        return Collections.unmodifiableSet(mIncludedBuffers);
    }

    /**
     * Sets the included log buffers.
     *
     * @param bufnames An array of buffer names.
     */
    public void setBuffers(LogCatBuffer... bufnames) {
        // Replaces any earlier selection rather than adding to it. bufnames must not be null. An
        // empty array leaves no -b options, so logcat falls back to its own default buffers.
        mIncludedBuffers.clear();
        for (LogCatBuffer bufname : bufnames) {
            mIncludedBuffers.add(bufname);
        }
    }

    /**
     * The logcat format to collect.
     *
     * @return The logcat format to collect.
     */
    public LogcatFormat getFormat() {
        return mFormat;
    }

    /**
     * Sets the logcat format to collect.
     *
     * @param format The logcat format to collect.
     */
    public void setFormat(LogcatFormat format) {
        mFormat = format;
    }

    /**
     * The lowest log level (LogLevel) to collect.
     *
     * @return The lowest log level (LogLevel) to collect.
     */
    public LogLevel getLevel() {
        return mLevel;
    }

    /**
     * Sets the lowest log level (LogLevel) to collect.
     *
     * @param level The lowest log level (LogLevel) to collect.
     */
    public void setLevel(LogLevel level) {
        mLevel = level;
    }

    /**
     * The file to dump the logcat file to.
     *
     * @return The file to dump the logcat file to.
     */
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Sets the file to use to store the logcat output.
     *
     * @param filePath The file to use to store the logcat output.
     */
    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    /**
     * The maximum size of each log file used in the rotating logs.
     *
     * @return The maximum size of each log file used in the rotating logs.
     */
    public int getMaxFileSizeKb() {
        return mMaxFileSizeKb;
    }

    /**
     * Sets the maximum size of each log file used in the rotating logs.
     *
     * @param maxFileSizeKb
     *            The maximum size of the individual files in a rotating log.
     */
    public void setMaxFileSizeKb(int maxFileSizeKb) {
        mMaxFileSizeKb = maxFileSizeKb;
    }

    /**
     * The maximum number of log files used in a rotating log.
     *
     * @return The maximum number of log files used in a rotating log.
     */
    public int getMaxNumFiles() {
        return mMaxNumFiles;
    }

    /**
     * Sets the maximum number of logfiles to use in a rotating log
     *
     * @param maxNumFiles
     *            The maximum number of logfiles to use.
     */
    public void setMaxNumFiles(int maxNumFiles) {
        mMaxNumFiles = maxNumFiles;
    }

    /**
     * Indicates whether the log file should be dumped immediately.
     *
     * @return True, if the log file should be dumped immediately; false,
     *         otherwise.
     */
    public boolean getShouldDump() {
        return mDump;
    }

    /**
     * Sets whether to dump logcat immediately to file.
     *
     * @param dump True causes the logcat file to be dumped immediately (return immediately for
     *             executeAsync, false will let logcat run until the process is killed.
     */
    public void setShouldDump(boolean dump) {
        mDump = dump;
    }

    /**
     * Indicates whether the log file should be cleared immediately.
     *
     * @return True, if the log file should be cleared immediately; false,
     *         otherwise.
     */
    public boolean getShouldClear() {
        return mClear;
    }

    /**
     * Sets whether to clear the log file when dumping it.
     *
     * @param clear True causes the logcat file to be cleared on dump,
     *              false is the default
     */
    public void setShouldClear(boolean clear) {
        mClear = clear;
    }

    /**
     * Sets the tag-filters for the logcat command.
     *
     * @param filters The tag:level filters to be used in the command.
     *
     * @return true if successful, false if an invalid filter prevented the filters
     * from being applied.
     */
    public boolean setFilters(String[] filters) {
        boolean result = true;
        // All-or-nothing: one invalid filter leaves the previous filters in place and returns
        // false. An accepted array is wrapped, not copied, so later writes to it show up in the
        // command.
        if (filters != null) {
            for (String filter : filters) {
                if (!FilterHelpers.isValidFilter(filter)) {
                    Log.e(TAG, filter + " is not valid. Aborting setting filters");
                    result = false;
                    break;
                }
            }
            if (result == true) {
                mTagFilters = Arrays.asList(filters);
            }
        } else {
            // null restores the single wildcard filter.
            mTagFilters = DEFAULT_FILTERS;
        }
        return result;
    }

    public String[] getFilters() {
        // Returns a copy; changing it does not affect the command.
        return this.mTagFilters.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return buildCommandString();
    }

}
