/*
 * Exercises two content providers through the application's ContentResolver. The state provider
 * accepts key/value inserts, refuses any other column, and answers a snapshot URI for a given time
 * with one latest value per key. The metrics provider refuses writes and item URIs, while its
 * directory URIs return cursors.
 */
package com.amazon.dcp.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MetricsProvidersTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds insert values that hold only the two columns the state provider accepts.
     */
    private static ContentValues state(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        return values;
    }

    /** Inserted states come back per key, latest first, in a snapshot; extra columns are refused. */
    @Test
    public void stateProviderSnapshotHasLatestValuePerKey() throws Exception {
        resolver.insert(StateProviderContract.State.CONTENT_URI, state("screen", "on"));
        // The pause gives the second screen row a later time than the first, so picking the latest
        // value per key does not depend on two rows that fall in the same millisecond.
        Thread.sleep(5);
        resolver.insert(StateProviderContract.State.CONTENT_URI, state("screen", "off"));
        resolver.insert(StateProviderContract.State.CONTENT_URI, state("wifi", "up"));
        ContentValues extra = state("x", "y");
        // Any column beyond key and value, here date_changed, must raise IllegalArgumentException.
        extra.put("date_changed", "2000");
        try {
            resolver.insert(StateProviderContract.State.CONTENT_URI, extra);
            fail("only key and value may be given");
        } catch (IllegalArgumentException expected) {
        }

        // The snapshot time is one minute ahead, so every row inserted above falls before it, and
        // the three screen and wifi rows collapse to two keys.
        Cursor c = resolver.query(StateProviderContract.StateSnapshot.getContentUri(new Date(System.currentTimeMillis() + 60000)),
                new String[] {"key", "value"}, null, null, null);
        Map<String, String> snapshot = new HashMap<>();
        while (c.moveToNext()) {
            snapshot.put(c.getString(0), c.getString(1));
        }
        c.close();
        assertEquals(2, snapshot.size());
        assertEquals("off", snapshot.get("screen"));
        assertEquals("up", snapshot.get("wifi"));
    }

    /** The metrics provider is read-only and answers only its directory URIs. */
    @Test
    public void metricsProviderRefusesWritesAndItemQueries() {
        Uri counters = Uri.parse("content://com.amazon.dcp.metrics.metricsprovider/counters");
        try {
            resolver.insert(counters, new ContentValues());
            fail("read-only");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // Appending d/c/n makes an item URI, which the provider answers with
            // IllegalArgumentException instead of a cursor.
            resolver.query(Uri.withAppendedPath(counters, "d/c/n"), new String[] {"metric_name"}, null, null, null);
            fail("item URIs are not queryable");
        } catch (IllegalArgumentException expected) {
        }
        // The timers directory under the .test authority answers with an empty cursor in this
        // test.
        Cursor c = resolver.query(Uri.parse("content://com.amazon.dcp.metrics.metricsprovider.test/timers"),
                new String[] {"metric_name", "timer_name"}, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
