package com.amazon.dcp.metrics;

import android.content.Context;
import android.util.Log;

import com.DraroRa.Metrics.LogLevel;
import com.DraroRa.Metrics.MetricEvent;
import com.amazon.dcp.framework.FileHelpers;
import com.amazon.dcp.framework.StreamHelpers;
import com.amazon.dcp.framework.TimeUtils;
import com.amazon.dcp.metrics.DetUploadHeader.UploadType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * <pre>
 * Helper class to facilitate writing DET files.
 *
 * Step(1)  [Construction]
 * Call DetLogWriter's constructor to create a DetLogWriter.
 *   DetLogWriter log = new DetLogWriter("DCP", "metadata_manager", context);
 *
 * Step(2)  [Setting default parameters; Optional]
 * To specify domain and component.
 *   log.setDomain("watson"); // optionally change the domain.
 *   log.setComponent("app"); // optionally change the component.
 *
 * To specify default logging level and date/time
 *   log.setDefaultLogLevel(LogLevel.LogLevelError);
 *   log.setDefaultDateTime(new Date());
 *
 * A freeText line will be set to default log level and default date/time if
 * explicitly different level/time is not specified.  You can override the default setting
 * by explicitly specifying date/time/log level as step(3) indicates.
 *
 * Step(3)  [Writting Events into DET file]
 * To add a freeText line
 *   mDET.writeLine("EventsName", "message goes here.");
 *   mDET.writeLine(LogLevel.LogLevelWarning, "EventsName", "message goes here.");
 *   mDET.writeLine(new Date(), "EventsName", "message goes here.");
 *
 * To create and write a MetricEvent
 *   mDET.writeEvents(new MetricEvent(...)); // if you have one event.
 *   mDET.writeEvents(new MetricEvent(...),
 *                    new MetricEvent(...)); // if you have two or more.
 *   mDET.writeEvents(new ArrayList<MetricEvent>);  // if you have an event list.
 *
 * You can write a stream directly into a file
 *   mDET.writeStreamDirectlyToLog(mInputStream);
 *
 *
 * Step(4)  [When you are finished writing to the DET file]
 * Call close() to close.
 *   mDET.close();
 *
 * </pre>
 */
public class DetLogWriter {
    /**
     * Used in place of a null LogFileVersion, so every write without a version goes to the same
     * entry in mVersionToLog and the same temp file.
     */
    public static final LogFileVersion EMPTY_LOG_FILE_VERSION = new LogFileVersion(null, null);
    private static final String TAG = DetLogWriter.class.getName();
    private final Context mContext;
    /**
     * Holds one LogFile, and so one gzip temp file, per version key. The key's osVersion and
     * inventory id go into that file's Metric upload header, so events of different versions are
     * never mixed in one file.
     */
    private final HashMap<LogFileVersion, LogFile> mVersionToLog;
    private final MetricEvent mTemplateMetricEvent;
    private File mTmpFolder;
    private UploadType mUploadType;
    private LogLevel    mLevel;
    private Date        mDateTime;

    /**
     * Supports creating the log with a default domain and component name.
     * The default Log level will be LogLevelInfo.
     * The default dateTime will be the time at the constructor's invocation.
     * @param domain Domain of the source of the log (ie most likely the package or superclass of the caller of the logger).
     * @param component Component of the source of the log (ie most likely the class or subcomponent of the caller of the logger).
     * @param context The Android context to create this instance with. It must be an Application Context or an Activity Context.
     */
    DetLogWriter(final String domain, final String component, final Context context) {
        // Only the application context is kept, so the writer does not hold on to an Activity.
        // Temp files still go in the cache directory of the context passed in.
        this.mContext = context.getApplicationContext();
        mVersionToLog = new HashMap<LogFileVersion, LogFile>();
        mTmpFolder = context.getCacheDir();
        mTemplateMetricEvent = new MetricEvent();
        mTemplateMetricEvent.setDomain(domain);
        mTemplateMetricEvent.setComponent(component);
        mLevel = LogLevel.LogLevelInfo;
        // The default time is fixed here. Every later line written without an explicit time gets
        // this same timestamp, not the time of the write, until setDefaultDateTime is called.
        mDateTime = new Date();
    }

    public void setUploadType(final UploadType uploadType) {
        this.mUploadType = uploadType;
    }

    /**
     * This will affect any write operation that occurs after this setting is called.
     */
    public void setDomain(final String domain) {
        mTemplateMetricEvent.setDomain(domain);
    }

    /**
     * This will affect any write operation that occurs after this setting is called.
     */
    public void setComponent(final String component) {
        mTemplateMetricEvent.setComponent(component);
    }

    /**
     * Changes the default date written.
     */
    public void setDefaultDateTime(final Date time) {
        // Copies the Date so later changes to the caller's object don't change the time of lines
        // written afterwards. A null time throws here.
        mDateTime = new Date(time.getTime());
    }

    /**
     * Changes the default LogLevel written.
     */
    public void setDefaultLogLevel(final LogLevel level) {
        mLevel = level;
    }

    /**
     * <pre>
     * Adds a metric event to the log that will contain the time, log level, event name, and log message.
     * The writeLine will use the default Log level specified in the constructor or by setDefaultLogLevel.
     * This method will block until the entire write operation has completed.
     *
     * Only the message is required for the method to be successful.
     * If invalid parameters are passed in, they won't be included in the written
     * event.
     *
     * @param name name of the event to enter into the log.
     * @param freeText contents to enter into the log.
     * @return true if successful.
     * @throws IOException if the log file could not be created.
     */
    public boolean writeLine(final String name, final String freeText) throws IOException {
        return writeLine(mLevel, name, freeText);
    }

    /**
     * <pre>
     * Adds a metric event to the log that  will contain the time, log level, event name, and log message.
     * The writeLine will use the default Log level specified in the constructor or by setDefaultLogLevel.
     * This method will block until the entire write operation has completed.
     *
     * Only the message is required for the method to be successful.
     * If invalid parameters are passed in, they won't be included in the written
     * event.
     *
     * @param time Time in GMT to enter into the log, or null if the time shouldn't be entered.
     * @param name name of the event to enter into the log or null if the name shouldn't be entered.
     * @param freeText freeText contents to enter into the log or null if the freeText shouldn't be entered.
     * @return true if successful.
     * @throws IOException if the log file could not be created.
     */
    public boolean writeLine(final Date time, final String name, final String freeText) throws IOException {
        return writeLine(time, mLevel, name, freeText);
    }

    /**
     * <pre>
     * Adds a metric event to the log that will contain the time, log level, event name, and log message.
     * The writeLine will use the default Log level specified in the constructor or by setDefaultLogLevel.
     * This method will block until the entire write operation has completed.
     *
     * Only the message is required for the method to be successful.
     * If invalid parameters are passed in, they won't be included in the written
     * event.
     *
     * <b>Please pass in the extendedData deterministically
     * or else your tests may fail randomly.</b>
     *
     * @param name name of the event to enter into the log.
     * @param extendedData key value pair data associated for the metric.
     * @return true if successful.
     * @throws IOException
     */
    public boolean writeLine(final String name, final Map<String, String> extendedData) throws IOException {
        // A fresh event is built so the template's name, freeText and version fields don't carry
        // over. No software version or inventory id is set, so the file is chosen from whatever
        // the new event reports for them.
        final MetricEvent newEvent = new MetricEvent();

        newEvent.setDomain(mTemplateMetricEvent.getDomain());
        newEvent.setComponent(mTemplateMetricEvent.getComponent());
        newEvent.setTime(TimeUtils.toStructTm(mDateTime));
        newEvent.setLevel(mLevel);
        newEvent.setName(name);

        // Extended data is added in the map's iteration order, which is why a deterministic map is
        // needed for stable output. A null map throws.
        for (final Entry<String, String> entry : extendedData.entrySet()) {
            newEvent.addExtendedData(entry.getKey(), entry.getValue());
        }

        return writeEvents(newEvent);
    }

    /**
     * <pre>
     * Adds a metric event to the log that will contain the time, log level, event name, and log message.
     * The time will be the default date/time.
     * This method will block until the entire write operation has completed.
     *
     * Only the message is required for the method to be successful.
     * If invalid parameters are passed in, they won't be included in the written
     * event.
     *
     * @param level LogLevel to enter into the log or null if the LogLevel shouldn't be entered.
     * @param name name of the event to enter into the log or null if the name shouldn't be entered.
     * @param freeText freeText contents to enter into the log or null if the freeText shouldn't be entered.
     * @return true if successful.
     * @throws IOException if the log file could not be created.
     */
    public boolean writeLine(final LogLevel level, final String name, final String freeText) throws IOException {
        return writeLine(mDateTime, level, name, freeText);
    }

    /**
     * Note that the time, freeText, logLevel, and name must match (i.e. they
     * must all be null OR they must all be non-null).
     *
     * @return Whether or not the event was successfully written.
     */
    public boolean writeLine(final Date time, final LogLevel level, final String name, final String freeText) throws IOException {
        return writeLine(time, level, name, freeText, null);
    }

    /**
     * Note that the time, freeText, logLevel, and name must match (i.e. they
     * must all be null OR they must all be non-null).
     *
     * @return Whether or not the event was successfully written.
     */
    public boolean writeLine(final Date time, final LogLevel level, final String name, final String freeText, final LogFileVersion givenVersion)
            throws IOException {
        // This writes into the shared template. Domain and component stay as set by
        // setDomain/setComponent, but these six fields are overwritten on every call, so the
        // template only reflects the most recent line.
        mTemplateMetricEvent.setTime(TimeUtils.toStructTm(time));
        mTemplateMetricEvent.setLevel(level);
        mTemplateMetricEvent.setName(name);
        mTemplateMetricEvent.setFreeText(freeText);
        // A null version maps to EMPTY_LOG_FILE_VERSION, whose osVersion and inventory id are both
        // null.
        final LogFileVersion version = getVersionOrDefault(givenVersion);
        mTemplateMetricEvent.setSoftwareVersion(version.osVersion);
        mTemplateMetricEvent.setSoftwareInventoryHeaderId(version.softwareInventoryHeaderId);

        // A false result here means getFormattedEvent returned null. Nothing was written and no
        // file was created for it.
        if (!writeEvents(mTemplateMetricEvent)) {
            Log.e(TAG, "Could not write log line to DET because invalid parameters were given.");
            return false;
        }
        return true;
    }

    /**
     * Writes an already formatted event string as-is. A null version goes to the default file,
     * which is created if needed.
     */
    void writeLine(final LogFileVersion logVersion, final String formattedEvent) throws IOException {
        final LogFile logFile = getLogFileForVersion(logVersion);
        writeLine(logFile, formattedEvent);
    }

    /**
     * Doesn't do anything if given no metric events.
     *
     * Call this only if you are creating related MetricEvents which share the same time field.
     *
     * @return Whether or not the event was successfully written.
     */
    boolean writeEvents(final List<MetricEvent> events) throws IOException {
        // Every event is attempted even after one fails to format, so the result is false if any
        // failed. An empty list returns true. An IOException stops the loop and skips the
        // remaining events.
        boolean successful = true;
        for (final MetricEvent event : events) {
            if (!writeEvent(event)) {
                successful = false;
            }
        }
        return successful;
    }

    /**
     * Call this only if you are creating related MetricEvents which share the same time field.
     *
     * @return Whether or not all the events were successfully written to the log.
     */
    boolean writeEvents(final MetricEvent... events) throws IOException {
        boolean successful = true;
        for (final MetricEvent event : events) {
            if (!writeEvent(event)) {
                successful = false;
            }
        }
        return successful;
    }

    /**
     * @return Whether or not the event was successfully written to the log.
     */
    protected boolean writeEvent(final MetricEvent event) throws IOException {
        // This is checked before any file is looked up, so an event that can't be formatted never
        // creates an empty temp file.
        final String formattedEvent = event.getFormattedEvent();

        if (formattedEvent == null) {
            Log.w(TAG, "MetricEvent lacked valid info to be formatted properly");
            return false;
        }

        // The file is picked from the event's own version fields, not from the writer's defaults.
        final LogFileVersion logVersion = new LogFileVersion(event.getSoftwareVersion(), event.getSoftwareInventoryId());
        final LogFile logFile = getLogFileForVersion(logVersion);
        writeLine(logFile, formattedEvent);
        return true;
    }

    /**
     * Writes the formatted metric event to the specified log file.
     */
    protected void writeLine(final LogFile logFile, final String formattedEvent) throws IOException {
        logFile.writeLine(formattedEvent);
    }

    /**
     * Whether or not the stream has a proper DET header is up to the caller of
     * this method.
     */
    public void writeStreamDirectlyToLog(final InputStream inputStream) throws IOException {
        writeStreamDirectlyToLog(inputStream, null);
    }

    /**
     * Whether or not the stream has a proper DET header which matched with the
     * given log file version is up to the caller of this method.
     */
    public void writeStreamDirectlyToLog(final InputStream inputStream, final LogFileVersion version) throws IOException {
        // A null version uses the default file, the same one writeLine uses when it gets no
        // version.
        final LogFile logFile = getLogFileForVersion(version);
        writeToStream(logFile, inputStream);
    }

    /**
     * Copies all the information from the stream over to the log file.
     */
    protected void writeToStream(final LogFile logFile, final InputStream inputStream) throws IOException {
        logFile.writeToStream(inputStream);
    }

    /**
     * <pre>
     * Closes the log.
     * This method will block until the entire write operation has completed.
     */
    public void close() {
        // Entries stay in the map after closing, so getCurrentTempLogFiles still returns the
        // closed files for handing off.
        for (final Entry<LogFileVersion, LogFile> entry : mVersionToLog.entrySet()) {
            entry.getValue().close();
        }
    }

    public LogFile[] getCurrentTempLogFiles() {
        final ArrayList<LogFile> tmpLogFiles = new ArrayList<DetLogWriter.LogFile>();
        for (final Entry<LogFileVersion, LogFile> logFileEntry : mVersionToLog.entrySet()) {
            tmpLogFiles.add(logFileEntry.getValue());
        }
        // The order follows HashMap iteration and is not defined.
        return tmpLogFiles.toArray(new LogFile[0]);
    }

    /**
     * Only looks up the file; unlike getLogFileForVersion it never creates one.
     */
    public LogFile getLogFileIfExists(final LogFileVersion givenVersion) {
        final LogFileVersion version = getVersionOrDefault(givenVersion);
        return mVersionToLog.get(version);
    }

    private LogFile getLogFileForVersion(final LogFileVersion givenVersion) throws IOException {
        final LogFileVersion version = getVersionOrDefault(givenVersion);
        LogFile logFile = mVersionToLog.get(version);
        // Files are created on the first write for each version. The upload type is read at that
        // moment, so setUploadType only affects files created afterwards.
        if (logFile == null) {
            logFile = new LogFile(mContext, mUploadType, version, mTmpFolder);
            mVersionToLog.put(version, logFile);
        }

        return logFile;
    }

    private LogFileVersion getVersionOrDefault(final LogFileVersion version) {
        return (version == null) ? EMPTY_LOG_FILE_VERSION : version;
    }

    public static class LogFile {
        private final Context mContext;
        private final UploadType mUploadType;
        private final LogFileVersion mVersion;
        private final FileOutputStream mOutputStream;
        private final GZIPOutputStream mGzipOutputStream;
        private final OutputStreamWriter mWriter;
        File mTmpFile; // updated when the file is moved
        private DetUploadHeader mUploadHeader;

        public LogFile(final Context context, final UploadType uploadType, final LogFileVersion logVersion, final File tmpLogFolder)
                throws IOException {
            this.mContext = context;
            this.mUploadType = uploadType;
            this.mVersion = logVersion;
            // createTempFile gives each file a unique "det-…tmp" name in the cache folder. It
            // throws IOException if the folder can't be written.
            mTmpFile = File.createTempFile("det-", ".tmp", tmpLogFolder);
            this.mOutputStream = new FileOutputStream(mTmpFile);
            // GZIPOutputStream writes its gzip header on construction, so the file already has
            // bytes before anything is logged.
            this.mGzipOutputStream = new GZIPOutputStream(this.mOutputStream);
            // Text is encoded with the platform default charset.
            this.mWriter = new OutputStreamWriter(this.mGzipOutputStream);
        }

        public LogFileVersion getLogFileVersion() {
            return mVersion;
        }

        public Integer getOsVersion() {
            return (mVersion == null) ? null : mVersion.osVersion;
        }

        public Long getSoftwareInventoryHeaderId() {
            return (mVersion == null) ? null : mVersion.softwareInventoryHeaderId;
        }

        public void writeLine(final String line) throws IOException {
            writeUploadHeaderIfNeccesary();
            mWriter.write( line );
        }

        public void writeToStream(final InputStream inputStream) throws IOException {
            // Text still buffered in mWriter is pushed into the gzip stream first. Otherwise it
            // would land after the raw bytes copied below and the order in the file would be
            // wrong.
            StreamHelpers.flushWriter(mWriter);

            writeUploadHeaderIfNeccesary();
            // Bytes are copied straight into the gzip stream, bypassing mWriter. Any DET header
            // the stream carries is the caller's responsibility.
            IOUtils.copy(inputStream, mGzipOutputStream);
        }

        /**
         * Moves the temp file to the given location if possible.
         *
         * @return Whether or not the file has been moved.
         */
        public boolean renameTo(final File newFile) {
            // If the move fails, mTmpFile keeps pointing at the old location.
            boolean result = FileHelpers.moveFile(mTmpFile, newFile);

            // the file could not be moved
            if (!result) {
                return false;
            }

            // change reference for mTmpFile as writeToStream/writeLine may resume later
            mTmpFile = newFile;

            return true;
        }

        public void close() {
            // Order matters here. The writer's buffer goes into the gzip stream, then closing the
            // gzip stream writes the gzip trailer, and only then is the file stream closed.
            // Reversing it would cut the file short.
            StreamHelpers.flushWriter(mWriter);
            StreamHelpers.closeStream(mGzipOutputStream);
            StreamHelpers.closeStream(mOutputStream);
        }

        private void writeUploadHeaderIfNeccesary() throws IOException {
            // The header is written at most once per file and only for UploadType.Metric. For Log,
            // CrashReport or a null type nothing is prepended.
            if (mUploadHeader == null && mUploadType == UploadType.Metric) {
                // format header with UploadType and writes it to mGzipOutputStream
                mUploadHeader = new DetUploadHeader(mContext, mUploadType);
                // A null osVersion makes the header fall back to the device's own software
                // version.
                mUploadHeader.setSoftwareVerison(mVersion.osVersion);
                final MetricsDB metricDb = (MetricsDB) mContext.getSystemService("dcp_metric_db");
                final Long swInvHeaderId = mVersion.softwareInventoryHeaderId;
                final String softwareInventoryHeader = metricDb.getSoftwareInventoryHeaderFromId(swInvHeaderId);
                mUploadHeader.setSoftwareInventory(softwareInventoryHeader);
                // Goes directly to the gzip stream. This runs before mWriter receives any text, so
                // the header comes before all event lines.
                mUploadHeader.writeHeader(mGzipOutputStream);
            }
        }
    }
}
