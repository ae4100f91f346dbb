/*
 * Stores OTA status messages in a single SQLite table, created by SQLiteOpenHelper the first time
 * the database is opened. Queries pass the caller's projection, selection and sort order straight
 * to the table and use the URI's limit parameter as the row limit. Inserts return the new row's
 * URI, or null when SQLite rejects the row. Update always returns 0 and getType returns null.
 */
package com.amazon.dcp.ota;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The OTA status messages (content://com.amazon.dcp.ota.otastatusprovider): rows of _id, otaMessage and
 * timeStamp. Query takes an optional "limit" parameter; a delete of ".../delete" removes every message.
 */
public class OTAStatusProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.amazon.dcp.ota.otastatusprovider");
    static final String DATABASE = "com.amazon.dcp.ota.otastatusprovider.db";
    private static final String TABLE = "status";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The helper opens or creates the database only on first use, so onCreate does no disk
        // work.
        mHelper = new SQLiteOpenHelper(getContext(), DATABASE, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE status (_id INTEGER PRIMARY KEY AUTOINCREMENT, otaMessage TEXT,"
                        + " timeStamp TEXT DEFAULT CURRENT_TIMESTAMP)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A missing limit parameter is null, which means no limit; ?limit=5 returns at most 5
        // rows.
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder,
                uri.getQueryParameter("limit"));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLite's insert returns -1 on failure, which maps to null here; otherwise an id of 7
        // gives CONTENT_URI/7.
        return id < 0 ? null : Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The selection is ignored. A URI whose last segment is "delete" clears the whole table
        // and returns the count removed; any other URI deletes nothing and returns 0.
        return "delete".equals(uri.getLastPathSegment()) ? mHelper.getWritableDatabase().delete(TABLE, null, null) : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
