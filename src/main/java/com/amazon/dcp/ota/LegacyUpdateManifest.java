/*
 * Loads one manifest row and, in its constructor, every update row linked to it by manifest id,
 * ordered by install order and then id. State queries filter those updates by sets of UpdateState.
 * The manifest counts as completed when each update is Complete, Failed or Deduped, and as
 * successful when none of them is Failed. pauseAllUpdates and resumeAllUpdates drive the download
 * manager and move the matching updates' stored states.
 */
package com.amazon.dcp.ota;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.amazon.dcp.framework.DCPGuiceHelper;
import com.amazon.dcp.framework.DownloadManagerWrapper;
import com.amazon.dcp.provider.PendingUpdatesContract;
import com.amazon.dcp.provider.PendingUpdatesContract.UpdateManifests;
import com.amazon.dcp.provider.PendingUpdatesContract.Updates;

import java.util.ArrayList;
import java.util.List;

/** A stored manifest as the download and install steps work on it. */
public class LegacyUpdateManifest {
    private final Context mContext;
    private final long mId;
    private final String mIdentifier;
    private final boolean mPauseWhenMetered;
    private final List<LegacyUpdate> mUpdates = new ArrayList<LegacyUpdate>();

    LegacyUpdateManifest(Context context, Cursor c) {
        mContext = context;
        mId = c.getLong(c.getColumnIndexOrThrow(UpdateManifests._ID));
        mIdentifier = c.getString(c.getColumnIndexOrThrow(UpdateManifests.MANIFEST_IDENTIFIER));
        mPauseWhenMetered = c.getInt(c.getColumnIndexOrThrow(UpdateManifests.PAUSE_WHEN_METERED)) != 0;
        ContentResolver resolver = context.getContentResolver();
        // This query runs during construction, so each manifest built costs one more provider
        // query.
        Cursor uc = resolver.query(Updates.CONTENT_URI, null, Updates.MANIFEST_ID + "=?",
                new String[] { String.valueOf(mId) }, Updates.INSTALL_ORDER + "," + Updates._ID);
        try {
            while (uc.moveToNext()) {
                mUpdates.add(new LegacyUpdate(this, resolver, uc));
            }
        } finally {
            uc.close();
        }
    }

    public String getIdentifier() { return mIdentifier; }
    public List<LegacyUpdate> getUpdates() { return mUpdates; }
    public boolean getPauseWhenMetered() { return mPauseWhenMetered; }

    public List<LegacyUpdate> getUpdatesInStates(UpdateState... states) {
        List<LegacyUpdate> result = new ArrayList<LegacyUpdate>();
        for (LegacyUpdate u : mUpdates) {
            if (u.isInStates(states)) {
                result.add(u);
            }
        }
        return result;
    }

    public boolean isAnyUpdateInStates(UpdateState... states) {
        return !getUpdatesInStates(states).isEmpty();
    }

    public boolean allDownloadsCompletedSuccessfully() {
        // The counts are compared directly, so with no updates both are zero and this, like
        // isCompleted, returns true.
        return getUpdatesInStates(UpdateState.Downloaded, UpdateState.Installing, UpdateState.Installed,
                UpdateState.Complete, UpdateState.Deduped).size() == mUpdates.size();
    }

    public boolean isCompleted() {
        return getUpdatesInStates(UpdateState.Complete, UpdateState.Failed, UpdateState.Deduped).size() == mUpdates.size();
    }

    public boolean isSuccessful() {
        return isCompleted() && !isAnyUpdateInStates(UpdateState.Failed);
    }

    /** The OS update of this manifest, or null. */
    public LegacyUpdate getSystemUpdate() {
        for (LegacyUpdate u : mUpdates) {
            if (u.getUpdateType() == UpdateType.OS) {
                return u;
            }
        }
        return null;
    }

    /**
     * The next install group: the Downloaded or Installing updates of the lowest install order among the
     * updates not yet final. A new list the caller may change.
     */
    public List<LegacyUpdate> getNextDownloadedUpdateSet() {
        // Example: one order-1 update is final, and two order-2 updates are Downloaded and
        // Downloading. The lowest non-final order is then 2, and only the Downloaded one is
        // returned.
        Integer order = null;
        for (LegacyUpdate u : mUpdates) {
            if (!u.getState().isFinal() && (order == null || u.getInstallOrder() < order)) {
                order = u.getInstallOrder();
            }
        }
        List<LegacyUpdate> result = new ArrayList<LegacyUpdate>();
        // Only the group's Downloaded or Installing members are returned, so a group that is still
        // partly downloading yields a partial list, and an empty one if none is downloaded yet.
        for (LegacyUpdate u : getUpdatesInStates(UpdateState.Downloaded, UpdateState.Installing)) {
            if (order != null && u.getInstallOrder() == order) {
                result.add(u);
            }
        }
        return result;
    }

    public long[] getDownloadIDs() {
        // There is one entry per update in list order; an update with no local URI yet contributes
        // -1.
        long[] ids = new long[mUpdates.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = mUpdates.get(i).getDownloadID();
        }
        return ids;
    }

    public void pauseAllUpdates() {
        changeDownloads(true, UpdateState.Downloading, UpdateState.DownloadPaused);
    }

    public void resumeAllUpdates() {
        changeDownloads(false, UpdateState.DownloadPaused, UpdateState.Downloading);
    }

    private void changeDownloads(boolean pause, UpdateState from, UpdateState to) {
        DownloadManagerWrapper downloads = DCPGuiceHelper.getInstance(mContext, DownloadManagerWrapper.class);
        // Each matching download is paused or resumed and then its new state is written, one
        // update at a time. An update with a null local URI passes -1 as its id.
        for (LegacyUpdate u : getUpdatesInStates(from)) {
            if (pause) {
                downloads.pause(u.getDownloadID());
            } else {
                downloads.resume(u.getDownloadID());
            }
            u.changeState(to);
        }
    }

    /** The same manifest read as an {@link UpdateManifest}. */
    public UpdateManifest toUpdateManifest() {
        List<UpdateManifest> all = new ArrayList<UpdateManifest>();
        // Reads every manifest from the provider and picks the one whose row id matches, or
        // returns null when none does.
        UpdateManifest.syncManifestListWithDB(mContext.getContentResolver(), PendingUpdatesContract.AUTHORITY_URI, all);
        for (UpdateManifest m : all) {
            if (m.getID() == mId) {
                return m;
            }
        }
        return null;
    }
}
