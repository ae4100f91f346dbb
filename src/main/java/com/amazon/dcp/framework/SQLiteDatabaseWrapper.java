/*
 * Forwards database work to one SQLiteDatabase and ties close() to whoever handed the wrapper out.
 * A wrapper from RefCountedSQLiteOpenHelper carries that helper as owner and gives the helper's
 * count back on close. A wrapper with no owner closes the SQLiteDatabase directly, which releases
 * the extra reference SQLiteOpenHelperWrapper took with acquireReference. compileStatement hands
 * back its statement wrapped in SQLiteStatementWrapper.
 */
package com.amazon.dcp.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A database handed out by an open helper. close() gives back this one reference; the database
 * itself closes when its helper says so.
 */
public class SQLiteDatabaseWrapper {
    private final SQLiteDatabase mDb;
    /**
     * Null when the wrapper did not come from the ref-counting helper; it decides which branch
     * close() takes.
     */
    private final RefCountedSQLiteOpenHelper mOwner;
    /**
     * Set by the first close() so a repeated close releases nothing more and cannot pull the
     * helper's count below what this wrapper took.
     */
    private boolean mReleased;

    public SQLiteDatabaseWrapper(SQLiteDatabase db, RefCountedSQLiteOpenHelper owner) {
        mDb = db;
        mOwner = owner;
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return mDb.insertOrThrow(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return mDb.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public SQLiteStatementWrapper compileStatement(String sql) {
        return new SQLiteStatementWrapper(mDb.compileStatement(sql));
    }

    /** Gives back this reference (once), to the ref-counting helper or else to the SQLiteDatabase itself. */
    public synchronized void close() {
        // The method is synchronized, so two threads closing the same wrapper still release only
        // once.
        if (mReleased) {
            return;
        }
        mReleased = true;
        if (mOwner != null) {
            mOwner.release();
        } else {
            mDb.close();
        }
    }
}
