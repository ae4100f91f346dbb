/*
 * Checks the path from an app-side collector to the metrics provider. SingleAppMetricsCollector
 * turns counter, state and timer calls into intents for MetricsService, and the test hands each
 * queued intent to the service itself. It then polls the provider's counters and timers
 * directories until the expected rows appear.
 */
package com.amazon.dcp.metrics;

import static com.amazon.dcp.messaging.MessagingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MetricsServiceTest {
    private Application app;
    private MetricsService service;

    @Before
    public void setUp() throws Exception {
        // The holders are reset before the service is built, so its onCreate opens a fresh
        // database and collector instead of ones left over from another test.
        MetricsTestSupport.resetHolders();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MetricsService.class).create().get();
    }

    /**
     * Robolectric only records started services, so each queued intent is checked to target
     * MetricsService and is passed to onStartCommand in the order it was sent; the loop ends when
     * the queue is empty.
     */
    private void deliverStartedIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(MetricsService.class.getName(), intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Polls the provider until it reads at least count distinct metric/key pairs, returning null
     * to waitFor to keep waiting; each entry maps "metric/key" to the value column, and the query
     * sorts by the key column.
     */
    private Map<String, String> rows(final String path, final String key, final String value, final int count) throws Exception {
        return waitFor(() -> {
            Cursor c = app.getContentResolver().query(Uri.parse("content://com.amazon.dcp.metrics.metricsprovider/" + path),
                    new String[] {"metric_name", key, value}, null, null, key);
            Map<String, String> found = new HashMap<>();
            while (c.moveToNext()) {
                found.put(c.getString(0) + "/" + c.getString(1), c.getString(2));
            }
            c.close();
            return found.size() < count ? null : found;
        });
    }

    /** The app's collector sends intents; counters and timers land in the DB the provider reads. */
    @Test
    public void collectorIntentsLandInMetricsDatabase() throws Exception {
        MetricsCollector collector = new SingleAppMetricsCollector(app);
        MetricIdentifier id = new MetricsComponent("Test", app).generateMetric(MetricIdentifier.Level.INFO, "Tapped");
        collector.incrementMetricCounter(id, "a", "a");
        Map<String, String> states = new HashMap<>();
        states.put("mode", "dark");
        collector.incrementStateMetricCounter(id, states);
        collector.recordMetricTimerEvent(id, "load", 42);
        collector.startDurableTimer(id, "session");
        // Stopping the durable timer under an alias must leave timer rows for both session and
        // alias.
        collector.stopDurableTimer(id, "session", "alias");
        // the provider opens the database first; its own helper and the service's must not both create it
        app.getContentResolver().query(Uri.parse("content://com.amazon.dcp.metrics.metricsprovider/timers"),
                new String[] {"metric_name"}, null, null, null).close();
        deliverStartedIntents();

        Map<String, String> timers = rows("timers", "timer_name", "elapsed_time", 3);
        assertEquals("42", timers.get("Tapped/load"));
        assertTrue(timers.containsKey("Tapped/session") && timers.containsKey("Tapped/alias"));
        Map<String, String> counters = rows("counters", "counter_name", "counter_value", 3);
        // The expected counters after the calls above are counter and a at 2, with mode holding
        // the state value dark.
        assertEquals("2", counters.get("Tapped/counter"));
        assertEquals("2", counters.get("Tapped/a"));
        assertEquals("dark", counters.get("Tapped/mode"));
    }
}
