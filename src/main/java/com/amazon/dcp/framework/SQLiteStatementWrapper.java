/*
 * Forwards binding, execution and close to one compiled SQLiteStatement, as handed out by
 * SQLiteDatabaseWrapper.compileStatement, so callers depend on a replaceable class.
 */
package com.amazon.dcp.framework;

import android.database.sqlite.SQLiteStatement;

public class SQLiteStatementWrapper {
    private final SQLiteStatement mInner;

    public SQLiteStatementWrapper(SQLiteStatement inner) {
        mInner = inner;
    }

    /**
     * Indexes start at 1, as in SQLiteStatement; a bound value stays until clearBindings or a new
     * bind, so a reused statement keeps earlier values.
     */
    public void bindLong(int index, long value) {
        mInner.bindLong(index, value);
    }

    public void bindString(int index, String value) {
        mInner.bindString(index, value);
    }

    public void clearBindings() {
        mInner.clearBindings();
    }

    public void execute() {
        mInner.execute();
    }

    public long simpleQueryForLong() {
        return mInner.simpleQueryForLong();
    }

    public void close() {
        mInner.close();
    }
}
