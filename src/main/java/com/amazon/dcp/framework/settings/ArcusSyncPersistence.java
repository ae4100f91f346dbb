package com.amazon.dcp.framework.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class handles persisting the Arcus sync data for the SettingsManager class.
 */
public class ArcusSyncPersistence {

    private static final String LAST_SYNC_TIME_KEY = "last_sync_time";
    private static final String SHARED_PREFS = "arcus_sync_prefs";

    private final SharedPreferences mSharedPreferences;

    public ArcusSyncPersistence(Context context) {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Get the persisted timestamp for the last time we contacted Arcus.
     * @return The value (millis) or 0 if no sync has happened
     */
    long getLastCheckTime() {
        // Zero also marks a forced retry, so the elapsed time then exceeds any sync interval.
        return mSharedPreferences.getLong(LAST_SYNC_TIME_KEY, 0);
    }

    /**
     * Persist a timestamp for when we last contacted Arcus.
     * @param timeInMillis The timestamp as a long of millis since the epoch.
     */
    void setLastCheckTime(long timeInMillis) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(LAST_SYNC_TIME_KEY, timeInMillis);
        // apply() writes to disk in the background; later reads see the new value at once.
        editor.apply();
    }
}
