package com.amazon.dcp.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.amazon.dcp.ota.NetworkType;
import com.amazon.dcp.ota.OTAService;
import com.amazon.dcp.ota.Update;
import com.amazon.dcp.ota.UpdateType;
import com.amazon.dcp.provider.PendingUpdatesContract.DownloadManifests;
import com.amazon.dcp.provider.PendingUpdatesContract.UpdateManifests;
import com.amazon.dcp.provider.PendingUpdatesContract.Updates;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the pending OTA manifests and their updates. A manifest text inserted into DownloadManifests
 * ({"pauseWhenMetered":false, "installItems":[{installOrder, packageName, packageVersionName, packageVersionCode,
 * installType, url, forceInstall, networkType}]}) becomes one UpdateManifests row and its Updates rows; the insert
 * returns the manifest's URI (the existing one for a known identifier) or null for a text it can't read.
 * A new manifest is handed to OTAService for download and install.
 */
public class PendingUpdatesProvider extends ContentProvider {
    private static final String TAG = PendingUpdatesProvider.class.getName();
    private static final int DOWNLOAD_MANIFESTS = 1, MANIFESTS = 2, MANIFEST = 3, UPDATES = 4, UPDATE = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = PendingUpdatesContract.AUTHORITY;
        MATCHER.addURI(a, DownloadManifests.TABLE, DOWNLOAD_MANIFESTS);
        MATCHER.addURI(a, UpdateManifests.TABLE, MANIFESTS);
        MATCHER.addURI(a, UpdateManifests.TABLE + "/#", MANIFEST);
        MATCHER.addURI(a, Updates.TABLE, UPDATES);
        MATCHER.addURI(a, Updates.TABLE + "/#", UPDATE);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "pending_updates.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + UpdateManifests.TABLE + " (" + UpdateManifests._ID
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, " + UpdateManifests.MANIFEST_IDENTIFIER
                        + " TEXT UNIQUE NOT NULL, " + UpdateManifests.CHECK_REASON + " TEXT, "
                        + UpdateManifests.PAUSE_WHEN_METERED + " INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE " + Updates.TABLE + " (" + Updates._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Updates.MANIFEST_ID + " INTEGER NOT NULL, " + Updates.UPDATE_TYPE + " TEXT NOT NULL, "
                        + Updates.STATE + " TEXT NOT NULL, " + Updates.PACKAGE_NAME + " TEXT, "
                        + Updates.PACKAGE_VERSION_CODE + " INTEGER, " + Updates.PACKAGE_VERSION_NAME + " TEXT, "
                        + Updates.NETWORK_TYPE + " TEXT NOT NULL, " + Updates.ALLOW_SILENT_DOWNLOAD_OVER_WAN
                        + " INTEGER NOT NULL DEFAULT 0, " + Updates.RELEASE_NOTES + " TEXT, " + Updates.FORCE_INSTALL
                        + " INTEGER NOT NULL DEFAULT 0, " + Updates.INSTALL_ORDER + " INTEGER NOT NULL DEFAULT 0, "
                        + Updates.BINARY_TYPE + " TEXT, " + Updates.REMOTE_URI + " TEXT, " + Updates.LOCAL_URI + " TEXT, "
                        + Updates.FILE_SIZE + " INTEGER NOT NULL DEFAULT 0, " + Updates.USER_MADE_WAN_DECISION
                        + " INTEGER NOT NULL DEFAULT 0, " + Updates.USER_APPROVED_WAN + " INTEGER NOT NULL DEFAULT 0, "
                        + Updates.FAILURE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
        case MANIFESTS:
        case MANIFEST:
            return UpdateManifests.TABLE;
        case UPDATES:
        case UPDATE:
            return Updates.TABLE;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Adds "_id = ?" for a URI naming one row; the id goes in as a parameter. */
    private static String[] where(Uri uri, String selection, String[] args, StringBuilder outSelection) {
        int match = MATCHER.match(uri);
        if (match != MANIFEST && match != UPDATE) {
            outSelection.append(selection == null ? "" : selection);
            return args;
        }
        outSelection.append("_id = ?").append(selection == null ? "" : " AND (" + selection + ")");
        int n = args == null ? 0 : args.length;
        String[] all = new String[n + 1];
        all[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(args, 0, all, 1, n);
        }
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        StringBuilder sel = new StringBuilder();
        String[] args = where(uri, selection, selectionArgs, sel);
        Cursor c = mHelper.getReadableDatabase().query(table(uri), projection, sel.length() == 0 ? null : sel.toString(),
                args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (MATCHER.match(uri) != DOWNLOAD_MANIFESTS) {
            long id = db.insertOrThrow(table(uri), null, values);
            notifyChanged();
            return ContentUris.withAppendedId(uri, id);
        }
        String identifier = values.getAsString(DownloadManifests.MANIFEST_IDENTIFIER);
        Cursor existing = db.query(UpdateManifests.TABLE, new String[] { UpdateManifests._ID },
                UpdateManifests.MANIFEST_IDENTIFIER + " = ?", new String[] { identifier }, null, null, null);
        try {
            if (existing.moveToFirst()) {
                return ContentUris.withAppendedId(UpdateManifests.CONTENT_URI, existing.getLong(0));
            }
        } finally {
            existing.close();
        }
        db.beginTransaction();
        try {
            JSONObject json = new JSONObject(values.getAsString(DownloadManifests.MANIFEST_CONTENT));
            ContentValues manifest = new ContentValues();
            manifest.put(UpdateManifests.MANIFEST_IDENTIFIER, identifier);
            manifest.put(UpdateManifests.PAUSE_WHEN_METERED, json.optBoolean("pauseWhenMetered"));
            long manifestId = db.insertOrThrow(UpdateManifests.TABLE, null, manifest);
            JSONArray items = json.getJSONArray("installItems");
            for (int i = 0; i < items.length(); i++) {
                db.insertOrThrow(Updates.TABLE, null, parseItem(items.getJSONObject(i)).toContentValues(manifestId));
            }
            db.setTransactionSuccessful();
            notifyChanged();
            getContext().startService(new Intent(OTAService.ACTION_PROCESS_UPDATES)
                    .setClass(getContext(), OTAService.class).putExtra(OTAService.EXTRA_MANIFEST_ID, identifier));
            return ContentUris.withAppendedId(UpdateManifests.CONTENT_URI, manifestId);
        } catch (JSONException e) {
            Log.e(TAG, "Manifest " + identifier + " can't be read", e);
            return null;
        } finally {
            db.endTransaction();
        }
    }

    private static Update parseItem(JSONObject item) throws JSONException {
        UpdateType type = UpdateType.fromServerString(item.getString("installType"));
        if (type == UpdateType.Unknown) {
            throw new JSONException("Unknown installType " + item.getString("installType"));
        }
        Update update = new Update(type);
        update.setInstallOrder(item.optInt("installOrder", 0));
        update.setPackageName(item.getString("packageName"));
        update.setPackageVersionName(item.getString("packageVersionName"));
        update.setPackageVersionCode(item.getInt("packageVersionCode"));
        update.setRemoteUri(Uri.parse(item.getString("url")));
        update.setForceInstall(item.optBoolean("forceInstall", false));
        update.setNetworkType(NetworkType.fromServerString(item.optString("networkType", "WIFI")));
        return update;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        StringBuilder sel = new StringBuilder();
        String[] args = where(uri, selection, selectionArgs, sel);
        int count = mHelper.getWritableDatabase().update(table(uri), values, sel.length() == 0 ? null : sel.toString(), args);
        notifyChanged();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        StringBuilder sel = new StringBuilder();
        String[] args = where(uri, selection, selectionArgs, sel);
        String where = sel.length() == 0 ? null : sel.toString();
        int count;
        db.beginTransaction();
        try {
            if (UpdateManifests.TABLE.equals(table(uri))) {
                db.delete(Updates.TABLE, Updates.MANIFEST_ID + " IN (SELECT _id FROM " + UpdateManifests.TABLE
                        + (where == null ? "" : " WHERE " + where) + ")", args);
            }
            count = db.delete(table(uri), where, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChanged();
        return count;
    }

    private void notifyChanged() {
        getContext().getContentResolver().notifyChange(UpdateManifests.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(Updates.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
