package com.amazon.dcp.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An open helper whose callers share one open database. Each getWritableDatabase() takes a
 * reference that the returned wrapper's close() gives back; the database closes when the last
 * reference is given back and opens again (calling onOpen) on the next request.
 */
public abstract class RefCountedSQLiteOpenHelper extends SQLiteOpenHelperWrapper {
    private final SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDb;
    private int mReferences;

    public RefCountedSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        mHelper = new SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                RefCountedSQLiteOpenHelper.this.onCreate(new SQLiteDatabaseWrapper(db, null));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                RefCountedSQLiteOpenHelper.this.onUpgrade(new SQLiteDatabaseWrapper(db, null), oldVersion, newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                RefCountedSQLiteOpenHelper.this.onOpen(new SQLiteDatabaseWrapper(db, null));
            }
        };
    }

    public abstract void onCreate(SQLiteDatabaseWrapper db);

    public abstract void onUpgrade(SQLiteDatabaseWrapper db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabaseWrapper db) {
    }

    @Override
    public synchronized SQLiteDatabaseWrapper getWritableDatabase() {
        if (mReferences == 0) {
            mDb = mHelper.getWritableDatabase();
        }
        mReferences++;
        return new SQLiteDatabaseWrapper(mDb, this);
    }

    synchronized void release() {
        mReferences--;
        if (mReferences == 0) {
            mHelper.close();
            mDb = null;
        }
    }
}
