package com.amazon.dcp.metrics;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.framework.TimeUtils;
import com.amazon.dcp.settings.SettingInteger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * A cache of D.E.T. log files corresponding to events to upload.
 */
public class DeviceEventUploadCache {
    /**
     * The maximum number of log files to cache. If more files accumulate in the cache, the
     * lowest priority and oldest files get deleted automatically.
     */
    static final String DYN_CONFIG_MAX_CACHE_SIZE = "max.upload.cache.size";

    /**
     * Matches {@code filename.sv{softwareVersion}.p{priority}.a{anonymousState}.det.gz} file names
     */
    private static final Pattern CACHE_FILE_WITH_VERSION_PATTERN = Pattern.compile(
            "(.*?)\\.sv(\\d+)(.p(\\d+))?(.a(\\d+))?\\.det\\.gz$");
    private static final String TAG = DeviceEventUploadCache.class.toString();

    private static final SettingInteger MAX_CACHE_SIZE_SETTING = new SettingInteger(
            DYN_CONFIG_MAX_CACHE_SIZE, 30);

    private final DeviceInfo mDeviceInfo;
    private final Context mContext;
    private final File mCacheDir;

    /**
     * The number is written into cache file names as p{n} and parsed back from existing files, so
     * changing a value reinterprets files already on disk. Lower numbers are more important.
     */
    public enum UploadPriority {
        High(0),
        Medium(1),
        Low(2);

        private final int mPriority;

        private UploadPriority(int priority) {
            mPriority = priority;
        }

        public int asInt() {
            return mPriority;
        }

        /**
         * For example, High.comparePrioritiesWith(Low) is 2 - 0 = 2, which is positive, so High
         * ranks above Low.
         */
        public int comparePrioritiesWith(UploadPriority other) {
            // We reverse the order here because priorities of less importance are intentionally
            // represented by higher numbers, so a higher priority compares as greater.
            return other.asInt() - this.asInt();
        }

        /**
         * An unknown number falls back to Low, so a file with an unrecognised p value is among the
         * first to be trimmed.
         */
        public static UploadPriority fromPriority(int priority) {
            for (UploadPriority uploadPriority: UploadPriority.values()) {
                if (uploadPriority.asInt() == priority) {
                    return uploadPriority;
                }
            }

            return UploadPriority.Low;
        }
    }

    /**
     * The number is written into cache file names as a{n} and parsed back. Unknown values map to
     * Undefined.
     */
    public enum AnonymousState {
        Undefined (0),
        Anonymous (1),
        NotAnonymous (2);

        private final int mState;

        private AnonymousState(int state) {
            mState = state;
        }

        public int asInt() {
            return mState;
        }

        public static AnonymousState fromStateValue(int state) {
            for (AnonymousState s: AnonymousState.values()) {
                if (s.asInt() == state) {
                    return s;
                }
            }

            return AnonymousState.Undefined;
        }
    }

    public static File defaultCacheDir(Context context) {
        return new File(context.getCacheDir(), "upload_cache");
    }

    /**
     * The existence check uses the argument, but creation and error messages use mCacheDir, so
     * mCacheDir must be assigned before this is called.
     */
    protected void ensureCacheDir(File cacheDir) throws IOException {
        if (!cacheDir.exists()) {
            try {
                FileUtils.forceMkdir(mCacheDir);
            } catch (IOException e) {
                if (mCacheDir.exists() && !mCacheDir.isDirectory()) {
                    Log.e(TAG, mCacheDir + " is not a directory");
                } else {
                    Log.e(TAG, "Cannot create" + mCacheDir);
                }
                // Rethrown so that construction fails when there is no usable directory.
                throw e;
            }
        }
    }

    public DeviceEventUploadCache(Context context) throws IOException {
        this(context, defaultCacheDir(context), DeviceInfoHolder.getInstance(context));
    }

    public DeviceEventUploadCache(Context context, File cacheDir, DeviceInfo deviceInfo)
            throws IOException {
        this.mContext = context;
        this.mCacheDir = cacheDir;
        this.mDeviceInfo = deviceInfo;
        // Runs last because ensureCacheDir reads mCacheDir.
        this.ensureCacheDir(this.mCacheDir);
    }

    /**
     * Information for a log sent to the upload cache.
     */
    public static class EntryInfo {
        /**
         * Stands for the current build. Entry.getSoftwareVersion resolves it to the build number
         * when the file name is built, so -1 itself is not written into names made by Entry.
         */
        public static final int DEFAULT_VERSION = -1;
        public final String tag;
        public final int softwareVersion;
        public final UploadPriority priority;
        /**
         * Not final: Entry.setAnonymousState mutates this object, and that change is visible to
         * every holder of the same EntryInfo.
         */
        public AnonymousState anonymousState;

        /**
         * Information for a log sent to the upload cache with the current software version.
         */
        public EntryInfo(String tag) {
            this(tag, UploadPriority.High);
        }

        public EntryInfo(String tag, UploadPriority priority) {
            this(tag, DEFAULT_VERSION, priority);
        }

        /**
         * Information for a log sent to the upload cache.
         *
         * @param tag The tag describing the log.
         * @param softwareVersion The version of system software this log corresponds to.
         * @param priority The priority of this upload
         */
        public EntryInfo(String tag, int softwareVersion, UploadPriority priority) {
            this(tag, softwareVersion, priority, AnonymousState.Undefined);
        }

        public EntryInfo(String tag, int softwareVersion, UploadPriority priority,
                         AnonymousState anonymousState) {
            // Every copy made by renameTag and withSoftwareVersion goes through here too. "a/b"
            // becomes "a_b", so both tags collide and are then uniquified as duplicates.
            this.tag = tag.replace("/", "_");  // The only invalid file name character for *nix
            this.softwareVersion = softwareVersion;
            this.priority = priority;
            this.anonymousState = anonymousState;
        }

        public EntryInfo renameTag(String newTag) {
            return new EntryInfo(newTag, this.softwareVersion, this.priority, this.anonymousState);
        }

        /**
         * Always returns a new copy, even for null (which keeps the current version), so later
         * renames or state changes never reach the base info.
         */
        public EntryInfo withSoftwareVersion(Integer newSoftwareVersion) {
            return (newSoftwareVersion == null) ?
                    new EntryInfo(this.tag, this.softwareVersion, this.priority,
                            this.anonymousState) :
                    new EntryInfo(this.tag, newSoftwareVersion, this.priority, this.anonymousState);
        }

        public void setAnonymousState(AnonymousState anon) {
            this.anonymousState = anon;
        }

        /**
         * Returns an {@link EntryInfo} with with specified tag catenated to the current time. This
         * is useful for when you need to collect multiple of the same type of entry and uniquely
         * name each file.
         *
         * @param tag The tag describing the log.
         * @return An {@link EntryInfo} instance
         */
        public static EntryInfo createWithTimestamp(String tag) {
            return createWithTimestamp(tag, UploadPriority.High);
        }

        /**
         * Returns an {@link EntryInfo} with with specified tag catenated to the current time. This
         * is useful for when you need to collect multiple of the same type of entry and uniquely
         * name each file.
         *
         * @param tag The tag describing the log.
         * @return An {@link EntryInfo} instance
         */
        public static EntryInfo createWithTimestamp(String tag, UploadPriority priority) {
            // The tag becomes "<tag>.<formatted date>". Any tags that still collide get a numeric
            // suffix in addTempFileToCache.
            return new EntryInfo(tag + "." + TimeUtils.formatDate(new Date()), priority);
        }
    }

    /**
     * Information for a log file in the cache.
     */
    public class Entry {
        private final EntryInfo mInfo;
        private File mFile;

        /**
         * Parses the tag and metadata back from the name. For example, "crash.sv1234.p1.a2.det.gz"
         * gives tag "crash", version 1234, Medium and NotAnonymous. A missing p gives Low, and a
         * missing a gives Undefined.
         */
        public Entry(File file) {
            this.mFile = file;

            String tag;
            int softwareVersion;
            UploadPriority priority = UploadPriority.Low;
            AnonymousState anonymousState = AnonymousState.Undefined;

            String filename = file.getName();
            Matcher matcher = CACHE_FILE_WITH_VERSION_PATTERN.matcher(filename);
            if (matcher.matches()) {
                tag = matcher.group(1);
                // A digit run beyond int range makes parseInt throw NumberFormatException.
                softwareVersion = Integer.parseInt(matcher.group(2));
                String priorityStr = matcher.group(4);
                if (priorityStr != null) {
                    priority = UploadPriority.fromPriority(Integer.parseInt(priorityStr));
                }
                String anonymousStateStr = matcher.group(6);
                if (anonymousStateStr != null) {
                    anonymousState = AnonymousState.fromStateValue(Integer.parseInt(anonymousStateStr));
                }
            } else if (filename.endsWith(".det.gz")) {
                // File names without version information use the whole name as the tag
                tag = filename.substring(0, filename.length() - ".det.gz".length());
                // With no version in the name, the file is reported as belonging to the current
                // build.
                softwareVersion = EntryInfo.DEFAULT_VERSION;
            } else {
                // getCachedEntries only passes names ending in ".det.gz", so files listed there
                // never reach this branch.
                throw new IllegalArgumentException(
                        "Unrecognized cache file name: " + filename);
            }

            mInfo = new EntryInfo(tag, softwareVersion, priority, anonymousState);
        }

        public Entry(EntryInfo info) {
            this.mInfo = info;
            // Only the name is computed. No file is created here.
            setFile();
        }

        private void setFile() {
            // For example, tag "crash", build 1234, High and Undefined give
            // "crash.sv1234.p0.a0.det.gz". Writing p and a every time lets the constructor recover
            // the same priority and state.
            mFile = new File(mCacheDir, String.format("%s.sv%d.p%d.a%d.det.gz", getTag(),
                    getSoftwareVersion(), getPriority().asInt(), getAnonymousState().asInt()));
        }

        public File getFile() {
            return mFile;
        }

        /**
         * @return The software version this log file is for.
         */
        public int getSoftwareVersion() {
            // Note, DEFAULT_VERSION indicates the current software version

            if (mInfo.softwareVersion == EntryInfo.DEFAULT_VERSION) {
                return mDeviceInfo.getBuildNumber();
            } else {
                return mInfo.softwareVersion;
            }
        }

        public String getTag() {
            return mInfo.tag;
        }

        public UploadPriority getPriority() {
            return mInfo.priority;
        }

        public AnonymousState getAnonymousState() {
            return mInfo.anonymousState;
        }

        /**
         * Changes the shared info and mFile before renaming. If renameTo returns false, this entry
         * reports the new state and name while the data stays under the old name.
         */
        public boolean setAnonymousState(AnonymousState anonymousState) {
            mInfo.setAnonymousState(anonymousState);
            final File prevFile = mFile;
            setFile();

            return prevFile.renameTo(mFile);
        }

        /**
         * @return An opened stream of the file contents
         */
        public InputStream open() {
            // Returns null when the file cannot be opened, so callers must check.
            InputStream targetStream = null;
            try {
                targetStream = FileUtils.openInputStream(mFile);
            } catch (IOException e) {
                Log.e(TAG, "Error opening cache file stream: " + e.getMessage());
            }
            return targetStream;
        }

        /**
         * @return the length of the file, in bytes
         */
        public long streamLength() {
            // File.length() gives 0 for a missing file.
            return this.mFile.length();
        }

        public boolean delete() {
            return this.mFile.delete();
        }

    }

    /**
     * Add events to the cache.
     * <p>
     * All of the given event collectors are written into a single log file described by
     * {@code info}.
     */
    public void cacheEvents(final EntryInfo info, final DeviceEventCollector... eventCollectors)
            throws IOException {
        // Wraps the collectors so that all of them write into one log, in array order. With no
        // collectors, the loop writes nothing.
        DeviceEventCollector multiCollector =
                new DeviceEventCollector("MultiLogCollector", mContext) {
            @Override
            public EntryInfo writeEventRecords(DetLogWriter logWriter) throws IOException {
                for (DeviceEventCollector collector : eventCollectors) {
                    collector.writeToDetLogWriter(logWriter);
                }
                return info;
            }
        };
        cacheEvents(multiCollector);
    }

    /**
     * Add an event to the cache.
     *
     * @param eventCollector A {@link DeviceEventCollector} that will write its data into a DeviceEventTracking log
     *                       (.det) file.
     */
    public void cacheEvents(DeviceEventCollector eventCollector) throws IOException {
        eventCollector.writeLogsToCache(this);
    }
    
    public void addTempFileToCache(EntryInfo baseInfo, DetLogWriter.LogFile... tmpFiles) {
        // The directory is read once. Files moved in by this call are appended so later temp files
        // see their tags.
        List<Entry> cacheFiles = getCachedEntries();

        for (DetLogWriter.LogFile tmpFile : tmpFiles) {
            // A non-null OS version from the temp file overrides the base version.
            EntryInfo info = baseInfo.withSoftwareVersion(tmpFile.getOsVersion());

            // Uniquify the tag name
            int dupeCount = 0;
            // Rebuilt for each temp file from the list, which already includes files added earlier
            // in this loop.
            Set<String> tags = getTagLookup(cacheFiles);

            String uniqueTag = info.tag;
            // For example, with "crash" and "crash.1" taken, the result is "crash.2".
            while (tags.contains(uniqueTag)) {
                dupeCount++;
                uniqueTag = String.format("%s.%d", info.tag, dupeCount);
            }
            if (!uniqueTag.equals(info.tag)) {
                Log.w(TAG, "Tag already exists " + info.tag);
                info = info.renameTag(uniqueTag);
            }

            Entry newFile = new Entry(info);

            // On failure, the temp file is left where it is and is not counted toward the cache
            // size.
            if (tmpFile.renameTo(newFile.getFile())) {
                cacheFiles.add(newFile);
            } else {
                Log.e(TAG, "Error moving tmp upload cache file: ");
            }
        }

        // Trims once after all moves, so a file just added can be deleted if it ranks lowest.
        trimCacheFiles(cacheFiles);
    }

    /**
     * Gets a set of all of the tags contained in entries in the cache.
     * @return The set of tags in the cache.
     */
    public Set<String> getCachedTags() {
        List<Entry> cacheFiles = getCachedEntries();

        return getTagLookup(cacheFiles);
    }

    /**
     * Gets a HashSet of the tags of the given cache entries.
     * @param cacheEntries A list of entries in the cache
     * @return A HashSet of the entry tags
     */
    private Set<String> getTagLookup(List<Entry> cacheEntries) {
        Set<String> lookup = new HashSet<String>();

        for (Entry file : cacheEntries) {
            lookup.add(file.getTag());
        }

        return lookup;
    }

    /**
     * Get an entry in the cache by tag.
     * @param tag a String specified for entry when caching
     * @return the first cached entry matching the tag or null if none were found
     */
    public Entry getEntryForTag(String tag) {
        // listFiles order is unspecified, so with duplicate tags the "first" match is arbitrary.
        for (Entry entry : getCachedEntries()) {
            if (entry.getTag().equals(tag)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Create a List of {@code Entry} objects for the current cached files
     * @return A List of Entry objects
     */
    public List<Entry> getCachedEntries() {
        File[] cacheFiles = mCacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".det.gz");
            }
        });

        List<Entry> cacheFileList = new ArrayList<Entry>();
        // listFiles returns null when the directory is missing or unreadable, which yields an
        // empty list.
        if (cacheFiles != null) {
            for (File file : cacheFiles) {
                cacheFileList.add(new Entry(file));
            }
        }

        return cacheFileList;
    }

    /**
     * Trim the cache if it has exceeded its count limit
     */
    private void trimCacheFiles(List<Entry> cacheFiles) {
        // Sort the files from highest to lowest priority, newest to oldest within a priority.
        Collections.sort(cacheFiles, new Comparator<Entry>() {
            @Override
            public int compare(Entry entry1, Entry entry2) {
                // Higher priorities are put first.
                int priorityComparison = entry1.getPriority().comparePrioritiesWith(entry2.getPriority());
                if (priorityComparison != 0) {
                    // Negated so that the higher priority sorts first. High against Low gives 2,
                    // negated to -2, so High comes first.
                    return priorityComparison * -1;
                }

                // If both entries have the same priority we compare them by their timestamp, where
                // recent entries are put before older ones.
                int timeStampComparison = Long.signum(entry1.getFile().lastModified() -
                        entry2.getFile().lastModified());

                return timeStampComparison * -1;
            }
        });

        // The limit is read on every trim. A limit of 0 empties the cache.
        final int newSize =  Math.min(cacheFiles.size(), MAX_CACHE_SIZE_SETTING.getValue());
        // Removes from the end (lowest priority, then oldest), so the remaining indices stay
        // valid. The metric counts each attempt even if delete fails.
        for (int i = cacheFiles.size() - 1; i >= newSize; i--) {
            MetricsAndLogsMetrics.deletedFileDueToMaxCacheSize();
            Entry file = cacheFiles.remove(i);
            file.delete();
        }
    }
}
