package com.amazon.dcp.metrics;

import android.util.Log;

import com.DraroRa.Metrics.LogLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser class for parsing logcat format files.  The parser examines the format of logcat and then
 * converts them into detlog records and writes them out using the specified
 * {@link DetLogWriter} implementation.
 */
final class LogcatParser {
    
    private static final String TAG = LogcatParser.class.getName();

    public static final String LOGCAT_PARSER_COMP = "LogCat";
    public static final int UNLIMITED_LOG_COUNT = -1;
    private static final Pattern LOG_PATTERN;
    private static final HashMap<String, LogLevel> LOGCAT_TO_LOGLEVEL;

    static {
        // Example threadtime line: "03-15 14:02:07.123  1234  1250 I ActivityManager: Start proc"
        // gives month 03, day 15, time 14:02:07, PID 1234, TID 1250, level I, tag ActivityManager
        // and message "Start proc". The tag ends at the first colon, and milliseconds are
        // discarded.
        LOG_PATTERN = Pattern.compile("^(\\d+)-(\\d+)\\s+(\\d+):(\\d+):(\\d+).\\d+\\s+(\\d+)\\s+(\\d+)\\s+(\\w+)\\s+([^:]+):\\s+(.*)"); // Group 1: Month Group 2: Day Group 3: Hour Group 4: Minute Group 5: Second Group 6: PID Group 7: TID Group 8: Log Level Group 9: Tag (comp) Group 10: Message
        LOGCAT_TO_LOGLEVEL = new HashMap<String, LogLevel>();
        LOGCAT_TO_LOGLEVEL.put("F", LogLevel.LogLevelCritical);
        LOGCAT_TO_LOGLEVEL.put("E", LogLevel.LogLevelError);
        LOGCAT_TO_LOGLEVEL.put("W", LogLevel.LogLevelWarn);
        LOGCAT_TO_LOGLEVEL.put("I", LogLevel.LogLevelInfo);
        LOGCAT_TO_LOGLEVEL.put("D", LogLevel.LogLevelDebug);
        // D and V both map to debug, the inverse of LogcatCommand sending debug as V.
        LOGCAT_TO_LOGLEVEL.put("V", LogLevel.LogLevelDebug);
        LOGCAT_TO_LOGLEVEL.put("S", LogLevel.LogLevelOff);
    }

    private LogcatParser() {
    }

    /**
     * Converts the logcat stream in a threadtime format to detlog records and adds the records to
     * the specified {@link DetLogWriter}. When using this method, the logcat stream should have
     * been generated with the {@link LogcatCommand.LogcatFormat#THREADTIME} format.
     *
     *
     * @param logcatStream A stream that represents the logcat file. The stream should be in format
     *                     THREADTIME
     * @param detLogWriter The writer to write records to.
     * @throws IllegalArgumentException logcatFormat is not THREADTIME or if logcatStream is null
     * @return True if conversion was successful, false otherwise
     */
    public static boolean convertLogcatStream(InputStream logcatStream, DetLogWriter detLogWriter,
                                               LogcatCommand.LogcatFormat logcatFormat) throws IOException {
        // The default buffer's tag() becomes the writer's component.
        return convertLogcatStream(logcatStream, detLogWriter, logcatFormat, LogcatCommand.LogCatBuffer.AMAZON);
    }

    /**
     * Converts the logcat stream for the specified buffer in a threadtime format to detlog records.
     * When using this method, the logcat stream should have been generated with the
     * {@link LogcatCommand.LogcatFormat#THREADTIME} format.
     *
     *
     * @param logcatStream A stream that represents the logcat file. The stream should be in format
     *                     THREADTIME
     * @param detLogWriter The writer to write records to.
     * @throws IllegalArgumentException logcatFormat is not THREADTIME or if logcatStream is null
     * @return True if conversion was successful, false otherwise
     */
    public static boolean convertLogcatStream(InputStream logcatStream, DetLogWriter detLogWriter,
            LogcatCommand.LogcatFormat logcatFormat, LogcatCommand.LogCatBuffer logCatBuffer) throws IOException {
        return convertLogcatStream(logcatStream, detLogWriter, logcatFormat, logCatBuffer,
                      UNLIMITED_LOG_COUNT);
    }

    /**
     * Converts the logcat stream for the specified buffer in a threadtime format to detlog records.
     * When using this method, the logcat stream should have been generated with the
     * {@link LogcatCommand.LogcatFormat#THREADTIME} format.
     *
     *
     * @param logcatStream A stream that represents the logcat file. The stream should be in format
     *                     THREADTIME
     * @param detLogWriter The writer to write records to.
     * @param maxNumberOfLines The max number of lines we are willing to write - helpful for tests
     * @throws IllegalArgumentException logcatFormat is not THREADTIME or if logcatStream is null
     * @return True if conversion was successful, false otherwise
     */
    public static boolean convertLogcatStream(InputStream logcatStream, DetLogWriter detLogWriter,
            LogcatCommand.LogcatFormat logcatFormat, LogcatCommand.LogCatBuffer logCatBuffer, int maxNumberOfLines)
                    throws IOException {
        BufferedReader reader;
        int currentLineCount;
        boolean parseErrorDetected;

        // Both arguments are checked before anything is read from the stream.
        if (logcatStream == null) {
            throw new IllegalArgumentException("Must specify a stream");
        }

        if (logcatFormat != LogcatCommand.LogcatFormat.THREADTIME) {
            throw new IllegalArgumentException("Parser only supports the ThreadTime format");
        }

        // The reader is not closed here. The stream stays owned by the caller, which closes it.
        reader = new BufferedReader(new InputStreamReader(logcatStream));
        // The count starts at 1 and is checked before each read, so a limit of 3 reads exactly
        // three lines and never touches the fourth. Unparsed lines count toward the limit too.
        currentLineCount = 1;
        detLogWriter.setComponent(logCatBuffer.tag());
        parseErrorDetected = false;
        for (String logLine; (maxNumberOfLines == UNLIMITED_LOG_COUNT || currentLineCount <=  maxNumberOfLines) && (logLine = reader.readLine()) != null; currentLineCount++) {
            // Attempt to parse the log line.
            // NOTE: We are not including invalid lines in the detlog record.
            if (!writeEventInfoFromLogcatLine(detLogWriter, logLine)) {
                // Separator lines such as "--------- beginning of main", which logcat writes, do
                // not match the pattern but are not counted as errors.
                if(!logLine.contains("- beginning of")) {
                    parseErrorDetected = true;
                }
            }
        }
    
        if (parseErrorDetected) {
            Log.e(TAG, "Parse error detected");
        }
        // False after any unparsed line, but every line that did parse has already been written,
        // so the output can be partial.
        return !parseErrorDetected;
    }

    /**
     * Reads an individual logcat line and attempts to convert the line into
     * a detlog row and write the row out to the detlog file writer.
     *
     * @param detLogWriter The detlog file writer.
     * @param logLine The logcat line to convert.
     * @return True if the line was processed successfully, false if the line contained a parse
     *         error.
     */
    private static boolean writeEventInfoFromLogcatLine(DetLogWriter detLogWriter,
                                                        String logLine) throws IOException {
        boolean result = true;
        Matcher matcher = LOG_PATTERN.matcher(logLine);
        boolean matchFound;
        String component = null;
        String comment = null;
        try {
            // An ArrayIndexOutOfBoundsException from the matcher is rethrown unchecked, with the
            // offending line in the message.
            matchFound = matcher.matches();
        } catch ( ArrayIndexOutOfBoundsException e) {
            throw new RuntimeException(String.format("Matcher.matches failed for log line <%s>", logLine == null ? "null" : logLine), e);
        }
        if(!matchFound) {
            // Cannot parse the line
            result = false;
        } else  {
            Date logTime;
            String month, day, hour, minute, second;
            String levelStr;
            LogLevel level;
            String pid, tid;

            levelStr = matcher.group(8);
            // A level letter outside the table falls back to LogLevelOff.
            level = LogLevel.LogLevelOff;
            if (LOGCAT_TO_LOGLEVEL.containsKey(levelStr)) {
                level = LOGCAT_TO_LOGLEVEL.get(levelStr);
            }

            // clean the tag/comp
            component = MetricsHelper.sanitizeForDET(matcher.group(9));

            month = matcher.group(1);
            day = matcher.group(2);
            hour = matcher.group(3);
            minute = matcher.group(4);
            second = matcher.group(5);

            pid = matcher.group(6);
            tid = matcher.group(7);
            // Null only when a digit run is too long for an int. Such a line counts as a parse
            // error and is not written.
            logTime = toDateTime(month, day, hour, minute, second);
            if (logTime == null) {
                result = false;
            } else {
                // The message gains a PID/TID prefix, e.g. "[p=1234:t=1250] Start proc". The
                // writer's return value is ignored.
                comment = matcher.group(10);
                // Add in additional information
                comment = String.format("[p=%s:t=%s] %s", pid, tid, comment);
                detLogWriter.writeLine(logTime, level, component, comment);
            }
        }

        return result;
    }

    /**
     * Builds a local-time Date from a stamp that has no year. The deprecated constructor counts
     * years from 1900 and months from 0, hence the -1, and it rolls out-of-range values over
     * instead of rejecting them.
     */
    private static Date toDateTime(String month, String day, String hour, String minute,
                                   String second) {
        Date result = null;
        // A single now value serves both for the year and for the future check, so the two agree.
        Date now = new Date();
        try {
            result = new Date(now.getYear(), Integer.valueOf(month) - 1, Integer.valueOf(day),
                    Integer.valueOf(hour), Integer.valueOf(minute), Integer.valueOf(second));
            // If the parsed date is in the future, it belongs to the previous year
            if (result.after(now)) {
                // A stamp later than now must come from the previous year; otherwise a 12-31 line
                // read in early January would land eleven months ahead.
                result.setYear(now.getYear() - 1);
            }
        } catch (NumberFormatException ex) {
            // Unparseable values yield null
            result = null;
        }
        return result;
    }
}
