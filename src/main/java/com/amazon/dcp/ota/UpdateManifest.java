/*
 * Keeps a manifest's identifier, check reason and ordered updates, and stores them through a
 * ContentResolver; table URIs are built by appending the table name to a base URI. insert writes
 * the manifest row, then one Updates row per update, and keeps the resolver and base URI that
 * delete later needs. syncManifestListWithDB rebuilds every manifest, with its updates, from the
 * provider. A manifest with no updates counts as completed and successful but not deduped.
 */
package com.amazon.dcp.ota;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.dcp.provider.PendingUpdatesContract.UpdateManifests;
import com.amazon.dcp.provider.PendingUpdatesContract.Updates;

import java.util.ArrayList;
import java.util.List;

/** A set of updates installed together, stored in the pending updates provider. */
public class UpdateManifest {
    private long mId = -1;
    private String mIdentifier;
    private UpdateCheckReason mCheckReason;
    private final List<Update> mUpdates = new ArrayList<Update>();
    /**
     * Null until insert or a sync sets them, so delete works only on a manifest that was inserted
     * or loaded.
     */
    private ContentResolver mResolver;
    private Uri mBaseUri;

    public UpdateManifest() {
    }

    public long getID() { return mId; }
    public String getIdentifier() { return mIdentifier; }
    public void setIdentifier(String identifier) { mIdentifier = identifier; }
    public void setCheckReason(UpdateCheckReason reason) { mCheckReason = reason; }
    public List<Update> getUpdates() { return mUpdates; }

    public void addUpdate(Update update) {
        mUpdates.add(update);
    }

    /** Every update reached a final state (Complete, Failed or Deduped). */
    public boolean isCompleted() {
        for (Update u : mUpdates) {
            if (!u.getState().isFinal()) {
                return false;
            }
        }
        return true;
    }

    /** Completed and every update was already installed on the device. */
    public boolean isDeduped() {
        // A mix such as one Deduped and one Complete update returns false at the first update that
        // is not Deduped.
        for (Update u : mUpdates) {
            if (u.getState() != UpdateState.Deduped) {
                return false;
            }
        }
        // An empty manifest returns false here, even though isCompleted is true for it.
        return isCompleted() && !mUpdates.isEmpty();
    }

    /**
     * True when the manifest is completed and no update Failed: Complete plus Deduped passes, and
     * a single Failed update makes it false.
     */
    public boolean isSuccessful() {
        for (Update u : mUpdates) {
            if (u.getState() == UpdateState.Failed) {
                return false;
            }
        }
        return isCompleted();
    }

    /** Removes this manifest and its updates from the provider. */
    public void delete() {
        // The row is chosen by mId, so this needs the id set by insert or a sync.
        mResolver.delete(ContentUris.withAppendedId(tableUri(mBaseUri, UpdateManifests.TABLE), mId), null, null);
    }

    /** Stores this manifest and its updates; returns the new manifest row id. */
    public long insert(ContentResolver resolver, Uri baseUri) {
        ContentValues values = new ContentValues();
        values.put(UpdateManifests.MANIFEST_IDENTIFIER, mIdentifier);
        values.put(UpdateManifests.CHECK_REASON, mCheckReason == null ? null : mCheckReason.name());
        // The manifest row is inserted first because its new id goes into each update row; a
        // returned URI ending in /12 gives mId 12.
        mId = ContentUris.parseId(resolver.insert(tableUri(baseUri, UpdateManifests.TABLE), values));
        for (Update update : mUpdates) {
            update.mId = ContentUris.parseId(resolver.insert(tableUri(baseUri, Updates.TABLE),
                    update.toContentValues(mId)));
        }
        mResolver = resolver;
        mBaseUri = baseUri;
        return mId;
    }

    static Uri tableUri(Uri baseUri, String table) {
        return Uri.withAppendedPath(baseUri, table);
    }

    /** Replaces the list's content with the manifests (and their updates) stored in the provider. */
    public static void syncManifestListWithDB(ContentResolver resolver, Uri baseUri, List<UpdateManifest> list) {
        List<UpdateManifest> loaded = new ArrayList<UpdateManifest>();
        // Manifests are read in _ID order and their updates by install order, then id, so updates
        // with the same install order keep the order they were inserted in.
        Cursor c = resolver.query(tableUri(baseUri, UpdateManifests.TABLE), null, null, null, UpdateManifests._ID);
        try {
            while (c.moveToNext()) {
                UpdateManifest m = new UpdateManifest();
                m.mId = c.getLong(c.getColumnIndexOrThrow(UpdateManifests._ID));
                m.mIdentifier = c.getString(c.getColumnIndexOrThrow(UpdateManifests.MANIFEST_IDENTIFIER));
                String reason = c.getString(c.getColumnIndexOrThrow(UpdateManifests.CHECK_REASON));
                m.mCheckReason = reason == null ? null : UpdateCheckReason.valueOf(reason);
                m.mResolver = resolver;
                m.mBaseUri = baseUri;
                Cursor uc = resolver.query(tableUri(baseUri, Updates.TABLE), null, Updates.MANIFEST_ID + "=?",
                        new String[] { String.valueOf(m.mId) }, Updates.INSTALL_ORDER + "," + Updates._ID);
                try {
                    while (uc.moveToNext()) {
                        m.mUpdates.add(Update.fromCursor(uc));
                    }
                } finally {
                    uc.close();
                }
                loaded.add(m);
            }
        } finally {
            c.close();
        }
        // The caller's list is replaced only after every row has loaded, so a query that throws
        // leaves the list unchanged.
        list.clear();
        list.addAll(loaded);
    }

    /** Builds a manifest and stores it in the given database on {@link #build()}. */
    public static class Builder {
        private final PendingUpdatesDb mDb;
        private final UpdateManifest mManifest = new UpdateManifest();
        private final List<Update.Builder> mUpdates = new ArrayList<Update.Builder>();

        public Builder(PendingUpdatesDb db) {
            mDb = db;
        }

        public Builder setIdentifier(String identifier) {
            mManifest.setIdentifier(identifier);
            return this;
        }

        public Update.Builder addUpdate() {
            Update.Builder builder = new Update.Builder();
            mUpdates.add(builder);
            return builder;
        }

        /**
         * Updates join the manifest in the order addUpdate was called; the manifest is then
         * inserted, and syncWithDatabase is called on the same database.
         */
        public UpdateManifest build() {
            for (Update.Builder b : mUpdates) {
                mManifest.addUpdate(b.mUpdate);
            }
            mManifest.insert(mDb.getContentResolver(), mDb.getBaseURI());
            mDb.syncWithDatabase();
            return mManifest;
        }
    }
}
