/*
 * Caches the stored manifests, each built with its updates from the content provider and ordered
 * by row id. syncWithDatabase replaces the whole cached list. getNonCompletedManifests loads the
 * list on first use and filters out manifests whose updates have all reached a completed state.
 */
package com.amazon.dcp.ota;

import android.content.Context;
import android.database.Cursor;

import com.amazon.dcp.provider.PendingUpdatesContract.UpdateManifests;

import java.util.ArrayList;
import java.util.List;

/** The stored manifests as {@link LegacyUpdateManifest}s, read again on each sync. */
public class LegacyPendingUpdatesDb {
    private final Context mContext;
    private List<LegacyUpdateManifest> mManifests;

    public LegacyPendingUpdatesDb(Context context) {
        mContext = context;
    }

    public synchronized void syncWithDatabase() {
        List<LegacyUpdateManifest> manifests = new ArrayList<LegacyUpdateManifest>();
        Cursor c = mContext.getContentResolver().query(UpdateManifests.CONTENT_URI, null, null, null, UpdateManifests._ID);
        try {
            while (c.moveToNext()) {
                manifests.add(new LegacyUpdateManifest(mContext, c));
            }
        } finally {
            c.close();
        }
        // The list is swapped in only after the cursor is fully read, so a failing read leaves the
        // previous cache in place.
        mManifests = manifests;
    }

    public synchronized List<LegacyUpdateManifest> getNonCompletedManifests() {
        if (mManifests == null) {
            syncWithDatabase();
        }
        List<LegacyUpdateManifest> result = new ArrayList<LegacyUpdateManifest>();
        for (LegacyUpdateManifest m : mManifests) {
            if (!m.isCompleted()) {
                result.add(m);
            }
        }
        return result;
    }

    /** The non-completed manifest with this identifier, or null. */
    public LegacyUpdateManifest getNonCompletedManifest(String identifier) {
        // The cached list is filtered again on each call, and no new read happens unless nothing
        // is cached yet.
        for (LegacyUpdateManifest m : getNonCompletedManifests()) {
            if (m.getIdentifier().equals(identifier)) {
                return m;
            }
        }
        return null;
    }
}
