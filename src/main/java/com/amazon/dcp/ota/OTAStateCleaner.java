/*
 * Deletes, from a new PendingUpdatesDb made on each call, every manifest that database reports as
 * completed.
 */
package com.amazon.dcp.ota;

import android.content.Context;

import com.amazon.com.google.inject.Inject;

/** Forgets the manifests that are completed. */
public class OTAStateCleaner {
    private final Context mContext;

    @Inject
    public OTAStateCleaner(Context context) {
        mContext = context;
    }

    public void removeAllCompleted() {
        PendingUpdatesDb db = new PendingUpdatesDb(mContext);
        for (UpdateManifest manifest : db.getCompletedManifests()) {
            db.deleteManifest(manifest);
        }
    }
}
