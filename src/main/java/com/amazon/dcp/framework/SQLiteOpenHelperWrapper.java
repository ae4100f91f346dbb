package com.amazon.dcp.framework;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Hands out wrapped databases of a platform SQLiteOpenHelper.
 */
public class SQLiteOpenHelperWrapper {
    private final SQLiteOpenHelper mInner;

    protected SQLiteOpenHelperWrapper() {
        mInner = null;
    }

    public SQLiteOpenHelperWrapper(SQLiteOpenHelper inner) {
        mInner = inner;
    }

    /**
     * The caller closes the returned wrapper when done. The wrapper holds a reference of its own on
     * the helper's one connection, so its close() gives back that reference and the connection
     * stays open for the helper's other users.
     */
    public SQLiteDatabaseWrapper getWritableDatabase() {
        SQLiteDatabase db = mInner.getWritableDatabase();
        db.acquireReference();
        return new SQLiteDatabaseWrapper(db, null);
    }
}
