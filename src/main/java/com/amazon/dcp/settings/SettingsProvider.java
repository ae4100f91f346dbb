/*
 * Stores settings as namespace/key/value rows in a SQLite table and exposes them through content
 * URIs, optionally layered under a device defaults database attached as device_defaults. Reads of
 * a namespace URI succeed only when the namespace is "-device-" or equals a package of the calling
 * UID; with defaults attached, default rows and stored rows are merged in one union query. Writes
 * run in a transaction under the provider lock with the defaults detached, then reattached, and
 * each changed namespace is announced by broadcast. The open helper's onOpen sets
 * mHasDeviceDefaults, which query and doWithDefaultsDetached then read.
 */
package com.amazon.dcp.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.util.Log;

import com.amazon.dcp.framework.ArrayHelpers;
import com.amazon.dcp.framework.BroadcastIntentFactory;
import com.amazon.dcp.framework.DBUpgradeTrain;
import com.amazon.dcp.framework.RefCountedSQLiteOpenHelper;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.SQLiteOpenHelperWrapper;
import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.framework.StringUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsProvider extends ContentProvider {

    static final String TAG = SettingsProvider.class.getName();
    static final String TABLE_SETTINGS = "settings";
    /**
     * ON CONFLICT REPLACE on the namespace/key primary key makes inserting an existing pair
     * overwrite its value, so insertOrThrow in bulkInsert acts as an upsert instead of failing on
     * duplicates.
     */
    static final String CREATE_TABLE_SETTINGS =
        "CREATE TABLE settings(namespace TEXT, key TEXT, value TEXT, PRIMARY KEY (namespace, key) ON CONFLICT REPLACE);";

    /**
     * The only projection entries assertProjectionColumns accepts; "*" lets a caller select every
     * column.
     */
    private static final Set<String> SETTINGS_COLUMNS =
        new HashSet<String>(Arrays.asList("namespace", "key", "value", "*"));

    private SQLiteOpenHelperWrapper mOpenHelper;
    /**
     * Set to true in onOpen when the defaults file was attached; query uses it to choose the union
     * query and doWithDefaultsDetached uses it to decide whether to detach.
     */
    boolean mHasDeviceDefaults = false;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // substring(1) drops the leading slash, since UriMatcher paths are given without it; a
        // path such as /x becomes x.
        String authority = SettingsContract.VALUES_CONTENT_URI.getAuthority();
        String path = SettingsContract.VALUES_CONTENT_URI.getPath().substring(1);
        // Code 1 is the base values URI (bulkInsert), 2 is values/<namespace> (query), 3 is
        // values/<namespace>/<key> (delete).
        URI_MATCHER.addURI(authority, path, 1);
        URI_MATCHER.addURI(authority, String.format("%s/*", path), 2);
        URI_MATCHER.addURI(authority, String.format("%s/*/*", path), 3);
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new RefCountedSQLiteOpenHelper(getContext(), "Settings.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabaseWrapper db) {
                Log.i(TAG, "Creating settings db.");
                // Creation runs the same upgrade train from version 0, so a new database and an
                // upgraded one reach the schema by one path.
                doUpgrade(db, 0, 1);
                Log.i(TAG, "Created settings db.");
            }

            @Override
            public void onUpgrade(SQLiteDatabaseWrapper db, int oldVersion, int newVersion) {
                Log.i(TAG, String.format("Upgrading Settings Db from version %d -> %d", oldVersion, newVersion));
                doUpgrade(db, oldVersion, newVersion);
                Log.i(TAG, String.format("Upgrade complete."));
            }

            private void doUpgrade(final SQLiteDatabaseWrapper db, int oldVersion, int newVersion) {
                DBUpgradeTrain upgradeTrain = new DBUpgradeTrain();
                upgradeTrain.addUpgrade(1, new Runnable() {
                    @Override
                    public void run() {
                         db.execSQL(CREATE_TABLE_SETTINGS);
                    }
                });
                upgradeTrain.upgrade(oldVersion, newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabaseWrapper db) {
                // Runs on each open of the database, so the defaults are attached afresh for every
                // connection the helper opens.
                if (attachDefaults(db)) {
                    mHasDeviceDefaults = true;
                } else {
                    Log.w(TAG, "No device defaults DB found. This is normal on 3rd party devices.");
                }
            }
        };
        return true;
    }

    /**
     * Attaches the defaults file as schema device_defaults only if it exists and returns whether
     * it did; also called after every write to reattach.
     */
    final boolean attachDefaults(SQLiteDatabaseWrapper db) {
        File f = new File(getDefaultsDbPath());
        boolean dbExists = f.exists();
        if (dbExists) {
            db.execSQL("ATTACH DATABASE \"" + f.getAbsolutePath() + "\" AS device_defaults");
        }
        return dbExists;
    }

    /**
     * Not private or final, so a subclass can point the provider at another defaults file.
     */
    String getDefaultsDbPath() {
        return "/system/etc/labdictionary/.dcp.db";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The database is closed right after the inner query returns, which is why the inner query
        // reads every row first.
        SQLiteDatabaseWrapper dbw = mOpenHelper.getWritableDatabase();
        try {
            return query(dbw, uri, projection, selection, selectionArgs, sortOrder);
        } finally {
            dbw.close();
        }
    }

    private Cursor query(final SQLiteDatabaseWrapper db, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        String query;
        String[] queryArgs;
        switch(validateUriType(uri)) {
            case 2:
                // The filter and order are fixed by the provider, so any caller-supplied
                // selection, arguments or sort order is refused.
                if (selection != null || selectionArgs != null || sortOrder != null) {
                    throw new UnsupportedOperationException();
                } else {
                    String namespace = uri.getLastPathSegment();
                    int uid = Binder.getCallingUid();
                    int pid = Binder.getCallingPid();
                    PackageManager pm = new ServiceWrappingContext(getContext()).getPackageManager();
                    Set<String> packages = new HashSet<String>();
                    // A shared UID can map to several packages; a caller passes if any of them
                    // equals the namespace, e.g. a UID owning a.b and c.d may read c.d but not
                    // e.f.
                    packages.addAll(Arrays.asList(pm.getPackagesForUid(uid)));
                    String s_packages = StringUtils.join(",", packages);
                    if (("-device-".equals(namespace)) || (packages.contains(namespace))) {
                        assertProjectionColumns(projection);
                        // Stored rows get sort_order 1 so that, in the union, they follow default
                        // rows, which get 0.
                        String[] projectionD = ArrayHelpers.concatenate(String[].class, new String[][]{projection, new String[]{"1 as sort_order"}});
                        String sqlAppVerD = SQLiteQueryBuilder.buildQueryString(false, TABLE_SETTINGS, projectionD, "namespace = ?", null, null, null, null);
                        query = sqlAppVerD;
                        queryArgs = new String[]{namespace};
                        if (mHasDeviceDefaults) {
                            String[] projectionF = ArrayHelpers.concatenate(String[].class, new String[][]{projection, new String[]{"0 as sort_order"}});
                            String sqlDevVerD = SQLiteQueryBuilder.buildQueryString(false, "device_defaults." + TABLE_SETTINGS, projectionF, "namespace = ?", null, null, null, null);
                            // With defaults present, default rows for the namespace come first and
                            // stored rows after, so for the same key the default row precedes the
                            // stored one.
                            query = new SQLiteQueryBuilder().buildUnionQuery(new String[]{sqlDevVerD, sqlAppVerD}, "sort_order ASC", null);
                            // Each subquery has one placeholder, so the arguments are doubled:
                            // ["a.b"] becomes ["a.b", "a.b"].
                            queryArgs = ArrayHelpers.concatenate(String[].class, new String[][]{queryArgs, queryArgs});
                        }
                        // Uses the same monitor as the synchronized doWithDefaultsDetached, so a
                        // read cannot run while the defaults are detached.
                        synchronized (this) {
                            cursor = db.rawQuery(query, queryArgs);
                            while (cursor.moveToNext()); // force the cursor to perform it's select query so it isn't lazy
                            cursor.moveToPosition(-1); // we'll be nice and move the cursor to the start for the caller
                        }
                        return cursor;
                    } else {
                        // Names pid, UID and all packages of the UID to show why the namespace
                        // check failed.
                        String errorMessage = String.format("ACCESS DENIED: Process %d (UID=%d, packages=%s) is not allowed access to namespace %s.", pid, uid, s_packages, namespace);
                        Log.e(TAG, errorMessage);
                        throw new SecurityException(errorMessage);
                    }
                }
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int bulkInsert(Uri uri, final ContentValues[] values) {
        final SQLiteDatabaseWrapper dbw = mOpenHelper.getWritableDatabase();
        try {
            switch(validateUriType(uri)) {
            case 1:
                final HashSet<String> modifiedNamespaces = new HashSet<String>();
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        dbw.beginTransaction();
                        try {
                            for (ContentValues vals : values) {
                                assertColumnPresentAndNotNull(vals, "namespace");
                                assertColumnPresentAndNotNull(vals, "key");
                                assertColumnPresentAndNotNull(vals, "value");
                                // After the three presence checks, a size above 3 means extra
                                // columns, so each row must carry exactly namespace, key and
                                // value.
                                if (vals.size() > 3) {
                                    throw new IllegalArgumentException();
                                }
                                String ns = vals.getAsString("namespace");
                                String key = vals.getAsString("key");
                                String value = vals.getAsString("value");
                                dbw.insertOrThrow(TABLE_SETTINGS, null, vals);
                                Log.i(TAG, String.format("%s/%s = %s", ns, key, value));
                                // The set keeps each namespace once, so a batch of many keys in
                                // one namespace sends one broadcast.
                                modifiedNamespaces.add(vals.getAsString("namespace"));
                            }
                            dbw.setTransactionSuccessful();
                        } finally {
                            dbw.endTransaction();
                        }
                    }
                };
                // The transaction runs under the provider lock with the defaults detached and is
                // reattached afterwards even if it throws.
                doWithDefaultsDetached(dbw, new NonCheckedThrowingCallable<Void>() {
                    @Override
                    public Void call() {
                        r.run();
                        return null;
                    }
                });
                notifyChangedNamespaces(modifiedNamespaces);
                // Equals the number of rows written, because any failing row throws instead of
                // being skipped.
                return values.length;
            default:
                throw new UnsupportedOperationException();
            }
        } finally {
            dbw.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Reuses bulkInsert with a single row, so the URI must be the base URI; the result is
        // values/<namespace>/<key>, e.g. namespace a.b and key k give VALUES_CONTENT_URI/a.b/k.
        bulkInsert(uri, new ContentValues[]{values});
        String namespace = values.getAsString("namespace");
        String key = values.getAsString("key");
        Uri uri_newNamespace = Uri.withAppendedPath(SettingsContract.VALUES_CONTENT_URI, namespace);
        return Uri.withAppendedPath(uri_newNamespace, key);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabaseWrapper dbw = mOpenHelper.getWritableDatabase();
        try {
            switch(validateUriType(uri)) {
                case 3:
                    if (selection != null || selectionArgs != null) {
                        throw new UnsupportedOperationException();
                    }
                    // For .../a.b/k the last segment k is the key and the one before it, a.b, the
                    // namespace.
                    List<String> segments = uri.getPathSegments();
                    final String key = segments.get(segments.size() - 1);
                    final String namespace = segments.get(segments.size() - 2);
                    NonCheckedThrowingCallable<Integer> r = new NonCheckedThrowingCallable<Integer>() {
                        @Override
                        public Integer call() {
                            dbw.beginTransaction();
                            int ret;
                            try {
                                String selection = "namespace = ? AND key = ?";
                                String[] selectionArgs = new String[]{namespace, key};
                                // The primary key allows at most one match, so ret is 0 or 1; the
                                // transaction is committed either way and 0 is returned when
                                // nothing existed.
                                ret = dbw.delete(TABLE_SETTINGS, selection, selectionArgs);
                                if (ret == 1) {
                                    Log.i(TAG, String.format("%s/%s deleted.", namespace, key));
                                } else {
                                    Log.e(TAG, String.format("ERROR: Failed to delete %s/%s.", namespace, key));
                                }
                                dbw.setTransactionSuccessful();
                            } finally {
                                dbw.endTransaction();
                            }
                            return ret;
                        }
                    };
                    int ret = doWithDefaultsDetached(dbw, r);
                    // The namespace is announced whether or not a row was actually deleted.
                    notifyChange(Uri.withAppendedPath(SettingsContract.VALUES_CONTENT_URI, namespace));
                    return ret;
                default:
                    throw new UnsupportedOperationException();
            }
        } finally {
            dbw.close();
        }
    }

    /**
     * Synchronized on the provider, matching the lock around query's rawQuery; detaches only when
     * the defaults were attached, runs r, and in finally calls attachDefaults, which checks the
     * file again before attaching.
     */
    private synchronized <T> T doWithDefaultsDetached(SQLiteDatabaseWrapper db, NonCheckedThrowingCallable<T> r) {
        if (mHasDeviceDefaults) {
            db.execSQL("DETACH DATABASE device_defaults");
        }
        try {
            return r.call();
        } finally {
            attachDefaults(db);
        }
    }

    /**
     * UriMatcher returns -1 (NO_MATCH) for unknown URIs, which raise IllegalArgumentException; any
     * other code outside 1 to 3 raises UnsupportedOperationException.
     */
    private int validateUriType(Uri uri) {
        int type = URI_MATCHER.match(uri);
        switch(type) {
            case 1:
            case 2:
            case 3:
                return type;
            case -1:
                throw new IllegalArgumentException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * A null projection passes; otherwise each entry must be a plain listed column, so expressions
     * and aliases are rejected.
     */
    private static void assertProjectionColumns(String[] projection) {
        if (projection == null) {
            return;
        }
        for (String col : projection) {
            if (col == null || !SETTINGS_COLUMNS.contains(col)) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * A key present with a null value fails the same way as a missing key.
     */
    final void assertColumnPresentAndNotNull(ContentValues vals, String col) {
        if ((vals.containsKey(col)) && (vals.get(col) != null)) {
            return;
        }
        throw new IllegalArgumentException();
    }

    private void notifyChangedNamespaces(Set<String> namespaces) {
        for (String namespace : namespaces) {
            Uri changedNamespace = Uri.withAppendedPath(SettingsContract.VALUES_CONTENT_URI, namespace);
            notifyChange(changedNamespace);
        }
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        // The broadcast goes only to receivers registered at runtime that hold the read
        // permission, and its data URI names the changed namespace.
        Intent changeIntent = BroadcastIntentFactory.createIntent("com.amazon.dcp.settings.action.ACTION_SETTINGS_UPDATED");
        changeIntent.setData(uri);
        changeIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(changeIntent, "com.amazon.dcp.settings.permission.READ_SETTINGS");
    }

    /**
     * Like Callable but without checked exceptions, so the write bodies can be passed to
     * doWithDefaultsDetached without catch blocks.
     */
    interface NonCheckedThrowingCallable<T> {
        T call();
    }
}
