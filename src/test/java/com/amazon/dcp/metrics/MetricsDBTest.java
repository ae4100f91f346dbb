/*
 * Checks that opening the metrics database through MetricsDBHolder rebuilds a version-2 file with
 * the older schema, and that the rebuilt database then records a counter and returns it as an
 * event with its package and the current software inventory id.
 */
package com.amazon.dcp.metrics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.DraroRa.Metrics.MetricEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetricsDBTest {

    /** Versions: a version-2 metrics database (no time, package or inventory) is rebuilt on open and then records events. */
    @Test
    public void oldDatabaseIsUpgraded() throws Exception {
        MetricsTestSupport.resetHolders();
        Application app = RuntimeEnvironment.getApplication();
        // The file is created at the path and name the metrics database uses, so the holder opens
        // this old file instead of creating a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("com.amazon.dcp.metrics.metricsprovider.db"), null);
        old.execSQL("CREATE TABLE metrics(_id INTEGER PRIMARY KEY AUTOINCREMENT, domain TEXT NOT NULL, component TEXT NOT NULL,"
                + " metric_name TEXT NOT NULL, level INTEGER NOT NULL DEFAULT 0, UNIQUE(domain, component, metric_name))");
        old.execSQL("INSERT INTO metrics(domain, component, metric_name) VALUES ('d', 'c', 'old')");
        // setVersion stores 2 as the file's user_version, the number SQLite reports as the
        // database version on the next open.
        old.setVersion(2);
        old.close();

        MetricsDB db = MetricsDBHolder.getInstance(app);
        MetricIdentifier id = new MetricsComponent("Test", app).generateMetric(MetricIdentifier.Level.ERROR, "Failed");
        id.setPackage("com.example.app");
        db.incrementCounter(id);

        List<MetricEvent> events = db.collectEventsAndClear();
        assertEquals(1, events.size());
        assertEquals("com.example.app", events.get(0).getPackage());
        // The event's inventory id must equal the one the database currently reports, which shows
        // the column exists after the rebuild.
        assertEquals(db.getCurrentSoftwareInventoryId(), (long) events.get(0).getSoftwareInventoryId());
    }
}
