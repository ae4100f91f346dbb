package com.amazon.dcp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefCountedSQLiteOpenHelperTest {
    private int mOpens;

    private final RefCountedSQLiteOpenHelper mHelper = new RefCountedSQLiteOpenHelper(
            RuntimeEnvironment.getApplication(), "refcount.db", null, 1) {
        @Override
        public void onCreate(SQLiteDatabaseWrapper db) {
            db.execSQL("CREATE TABLE t (v TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabaseWrapper db, int oldVersion, int newVersion) {
        }

        @Override
        public void onOpen(SQLiteDatabaseWrapper db) {
            mOpens++;
        }
    };

    @Test
    public void databaseStaysOpenUntilLastReferenceIsClosed() {
        SQLiteDatabaseWrapper first = mHelper.getWritableDatabase();
        SQLiteDatabaseWrapper second = mHelper.getWritableDatabase();
        first.execSQL("INSERT INTO t VALUES ('a')");
        first.close();
        first.close(); // a second close of the same reference gives back nothing more

        assertEquals("a", DBHelpers.querySingleResult(second, "t", "v", null, null));
        assertNull(DBHelpers.querySingleResult(second, "t", "v", "v = ?", new String[] {"b"}));
        second.close();

        SQLiteDatabaseWrapper third = mHelper.getWritableDatabase();
        Cursor c = third.rawQuery("SELECT count(*) FROM t", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
        third.close();
        assertEquals("reopened after the last close", 2, mOpens);
    }
}
