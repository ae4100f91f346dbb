/*
 * Copies DropBox entries added since the last run into the upload cache, one cache write per
 * entry, and keeps its progress as a timestamp in private shared preferences.
 * writeDropBoxEntriesToCache assembles the tag set, reads the stored time, and hands both to a
 * DropBoxReader, which calls processEntry for each matching entry. Afterwards it stores the
 * reader's last processed entry time as the new starting point. The two protected factory methods
 * supply the cache and build type, so subclasses can replace them.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.DropBoxManager;
import android.util.Log;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.settings.SettingBoolean;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Caches the DropBox entries with error tags (plus debug-only tags on debug builds) that were
 * added since the last cached entry, one upload cache file per entry.
 */
class DropBoxEntryCollector {
    static final String LAST_ENTRY_TIME_FOUND_KEY = "LastEntryTime";
    static final String DROP_BOX_SHARED_PREFS
                                              = DropBoxEntryCollector.class.getName() + ".SHARED_PREFS";
    private static final String TAG         = DropBoxEntryCollector.class.getName();
    /**
     * Static, so every instance in the process serializes its read and write of the stored time on
     * this one lock.
     */
    private static final Object SHARED_PREFS_LOCK             = new Object[0];

    /**
     * Added to the tag set only when the build type reports a debug build.
     */
    private static final List<String> DROPBOX_TAGS_DEBUG_ONLY = Arrays.asList("BATTERY_DISCHARGE_INFO",
            "SYSTEM_RECOVERY_LOG", "SYSTEM_BOOT", "SYSTEM_RESTART");

    private static final List<String> DROPBOX_TAGS_ERRORS = Arrays.asList("data_app_crash",
            "system_app_crash", "system_app_anr", "system_app_wtf", "system_server_anr", "system_server_wtf",
            "system_server_crash", "system_server_watchdog", "SYSTEM_LAST_KMSG", "APANIC_CONSOLE",
            "APANIC_THREADS", "SYSTEM_TOMBSTONE");

    private static final SettingBoolean DONT_UPLOAD_DEBUG_INFO_SETTINGS = new SettingBoolean(
            "internal.test.dont.upload.debug.info", false);

    private final Context mContext;

    DropBoxEntryCollector(final Context context) {
        this.mContext = context;
    }

    void writeDropBoxEntriesToCache() {
        if (DONT_UPLOAD_DEBUG_INFO_SETTINGS.getValue()) {
            Log.w(TAG, "Skipping upload dropbox entries because crash reporting is turned off");
            // Moving the stored time to now means entries created while the setting is on are
            // never collected after it is turned off again.
            setTimeOfLastEntryCached((new Date()).getTime());
            return;
        }

        Context context = this.mContext;
        Set<String> dropboxTags = new HashSet<String>();
        dropboxTags.addAll(DROPBOX_TAGS_ERRORS);

        // Debug builds add the extra tags.
        if (getCurrentBuildType().isDebugBuild()) {
            dropboxTags.addAll(DROPBOX_TAGS_DEBUG_ONLY);
        }

        // With no stored value yet, the default is the current time, so entries already present on
        // the first run are not collected.
        long timeOfLastEntryCached = getTimeOfLastEntryCached();
        DropBoxReader dropBoxReader = new DropBoxReader(context, dropboxTags, timeOfLastEntryCached);

        try  {
            dropBoxReader.processEach(new DropBoxReader.EntryProcessor() {
                @Override
                public boolean tryProcess(DropBoxManager.Entry entry) {
                    return processEntry(entry);
                }
            });
        } finally {
            // In a finally block, so the reader's last processed time is saved even if processEach
            // throws partway through.
            setTimeOfLastEntryCached(dropBoxReader.getLastProcessedEntryTime());
        }
    }

    /**
     * A new cache is built for each entry. A failed write is only logged, and the reader still
     * receives true, so that entry is not retried.
     */
    final boolean processEntry(DropBoxManager.Entry entry) {
        Log.i(TAG, String.format("Caching dropbox entry for upload (tag=%s)", entry.getTag()));
        try {
            final DeviceEventUploadCache cache = getDeviceEventUploadCache(this.mContext);
            DropBoxEventCollector eventCollector =
                    DropBoxEventCollector.createCollectorWithoutTimeStamps(this.mContext, entry);
            cache.cacheEvents(eventCollector);
        } catch (IOException e) {
            Log.e(TAG, String.format("Writing entry %s to cache failed. Skipping entry. Error: %s",
                    entry.getTag(),
                    e.getMessage()));
        }

        // Always return true, even when caching the entry failed
        return true;
    }

    private long getTimeOfLastEntryCached() {
        synchronized(SHARED_PREFS_LOCK) {
            final SharedPreferences sharedPrefs = this.getSharedPrefs();
            return sharedPrefs.getLong(LAST_ENTRY_TIME_FOUND_KEY, (new Date()).getTime());
        }
    }

    private void setTimeOfLastEntryCached(final long timeOfLastEntryCached) {
        synchronized (SHARED_PREFS_LOCK) {
            SharedPreferences sharedPrefs = getSharedPrefs();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong(LAST_ENTRY_TIME_FOUND_KEY, timeOfLastEntryCached);
            // commit writes synchronously and reports failure; a failed save is only logged, so
            // the next run starts from the previous stored time and can cache the same entries
            // again.
            boolean success = editor.commit();
            if (!success) {
                Log.e(TAG, "Could not save the time of the last drop box entry cached");
            }
        }
    }

    private SharedPreferences getSharedPrefs() {
        return this.mContext.getSharedPreferences(DROP_BOX_SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Overridable so that a subclass can supply a different cache.
     */
    protected DeviceEventUploadCache getDeviceEventUploadCache(Context context) throws IOException {
        return new DeviceEventUploadCache(context);
    }

    /**
     * Decides whether the debug-only tags are added; overridable alongside the cache factory.
     */
    protected DeviceInfo.BuildType getCurrentBuildType() {
        DeviceInfo di = DeviceInfoHolder.getInstance(this.mContext);
        return di.getBuildType();
    }
}
