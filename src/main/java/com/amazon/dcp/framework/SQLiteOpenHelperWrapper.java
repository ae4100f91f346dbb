package com.amazon.dcp.framework;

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

    /** The caller closes the returned wrapper when done. */
    public SQLiteDatabaseWrapper getWritableDatabase() {
        return new SQLiteDatabaseWrapper(mInner.getWritableDatabase(), null);
    }
}
