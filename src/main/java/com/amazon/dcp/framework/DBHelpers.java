package com.amazon.dcp.framework;

import android.database.Cursor;

/**
 * Cursor and schema helpers.
 */
public final class DBHelpers {
    private DBHelpers() {
    }

    public static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /** @return the column's value, or null for SQL NULL */
    public static Integer getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /** @return the column's value, or null for SQL NULL */
    public static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /**
     * SELECT columnExpr FROM table WHERE where.
     * @return the first column of the first row as text, or null if there is no row or it is NULL
     */
    public static String querySingleResult(SQLiteDatabaseWrapper db, String table, String columnExpr,
            String where, String[] whereArgs) {
        String sql = "SELECT " + columnExpr + " FROM " + table + (where == null ? "" : " WHERE " + where);
        Cursor cursor = db.rawQuery(sql, whereArgs);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Brings a table to a new schema: a missing table is created from the schema, an existing one
     * gets the ALTER statements, all in one transaction.
     */
    public static void upgradeTable(SQLiteDatabaseWrapper db, SQLTable newSchema, String... alterStatements) {
        db.beginTransaction();
        try {
            String exists = querySingleResult(db, "sqlite_master", "name", "type = 'table' AND name = ?",
                    new String[] {newSchema.getName()});
            if (exists == null) {
                db.execSQL(newSchema.toString());
            } else {
                for (String statement : alterStatements) {
                    db.execSQL(statement);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
