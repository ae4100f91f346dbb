package com.amazon.dcp.ota.checktime;

import android.content.SharedPreferences;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.SharedPreferencesFactory;

/**
 * Persists the last and next check times in one shared-preferences file.
 */
public class CheckTimeStorage {

    static final String SCHEDULER_SHARED_PREFS = "com.amazon.dcp.ota.OTAUpdateChecker";
    private static final String KEY_LAST_CHECK_TIME = "last_check_time_millis";
    private static final long DEFAULT_INITIAL_CHECK_OFFSET_MILLIS =
            0L;

    private final DeviceInfo mDeviceInfo;
    private final SharedPreferences mPrefs;

    @Inject
    public CheckTimeStorage(
            final DeviceInfo deviceInfo,
            final SharedPreferencesFactory sharedPreferencesFactory) {
        this.mDeviceInfo = deviceInfo;
        this.mPrefs = sharedPreferencesFactory.create(SCHEDULER_SHARED_PREFS);
    }

    /**
     * Set the most recent update check time to the desired time.
     *
     * @param timeMillis the time (in milliseconds) of the most recent check.
     */
    void setLastCheckTimeInMillis(final long timeMillis) {
        // apply() writes to disk asynchronously, but later reads through mPrefs see the new value
        // at once.
        mPrefs.edit().putLong(KEY_LAST_CHECK_TIME, timeMillis).apply();
    }
    /**
     * Returns the most recent check time.
     *
     * @return the most recent check time.
     */
    long getLastCheckTimeInMillis() {
        // Returns 0 when no check was ever recorded.
        return mPrefs.getLong(KEY_LAST_CHECK_TIME, 0);
    }

    /**
     * Set the next update check time to the desired time.
     *
     * @param timeMillis the time (in milliseconds) to set the next check time.
     */
    synchronized void setNextCheckTimeInMillis(final long timeMillis) {
        // Synchronized together with the getter so its check-then-set cannot interleave with a
        // concurrent set.
        mPrefs.edit().putLong(getNextCheckTimeKey(), timeMillis).apply();
    }

    /**
     * Returns the next time to check for an update.
     *
     * @return a time (in milliseconds) to check for an update after this time.
     */
    synchronized long getNextCheckTimeInMillis() {
        if (!mPrefs.contains(getNextCheckTimeKey())) {
            // The first read for a build stores time 0, so a check is due immediately.
            setNextCheckTimeInMillis(DEFAULT_INITIAL_CHECK_OFFSET_MILLIS);
        }

        return mPrefs.getLong(getNextCheckTimeKey(), 0);
    }

    private String getNextCheckTimeKey() {
        // The key includes the build number, so after an OS build change the next check time
        // starts over and is due at once; keys for earlier builds stay in the file.
        return "next_check_time_millis_" + mDeviceInfo.getBuildNumber();
    }
}
