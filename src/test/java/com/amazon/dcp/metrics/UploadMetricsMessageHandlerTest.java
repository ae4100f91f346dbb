package com.amazon.dcp.metrics;

import static com.amazon.dcp.messaging.MessagingTestSupport.setting;
import static com.amazon.dcp.messaging.MessagingTestSupport.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.DropBoxManager;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import loopback.LoopbackWebServer;

@RunWith(RobolectricTestRunner.class)
public class UploadMetricsMessageHandlerTest {
    private Application app;
    private LoopbackWebServer server;

    @Before
    public void setUp() throws Exception {
        // Fresh holders, a 200 reply for every upload, the server's URL in the metrics_upload_url
        // setting and Wi-Fi on give each test a working upload path.
        MetricsTestSupport.resetHolders();
        app = RuntimeEnvironment.getApplication();
        server = new LoopbackWebServer();
        server.respond("POST", "/upload", 200, "");
        setting("metrics_upload_url", server.url("/upload"));
        wifi(true);
        // Puts one counter with a package in the database, so a metrics upload has at least the
        // Tapped event to send.
        MetricIdentifier id = new MetricsComponent("Test", app).generateMetric(MetricIdentifier.Level.INFO, "Tapped");
        id.setPackage("com.example.app");
        MetricsDBHolder.getInstance(app).incrementCounter(id);
    }

    @After
    public void tearDown() {
        // Closing the server and removing the files written at device paths keeps one test's state
        // out of the next.
        server.close();
        MetricsTestSupport.removeStandIns();
    }

    /**
     * Runs the handler synchronously on the test thread; the last broadcast must be
     * UPLOAD_COMPLETE, and it is returned for result checks.
     */
    private Intent handle(Intent intent) {
        UploadMetricsMessageHandler handler = Robolectric.buildService(UploadMetricsMessageHandler.class).create().get();
        handler.protectedOnHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent done = sent.get(sent.size() - 1);
        assertEquals("com.amazon.dcp.metrics.UPLOAD_COMPLETE", done.getAction());
        return done;
    }

    /**
     * A plain metrics upload tagged T1, whose tag must come back unchanged in the completion
     * broadcast.
     */
    private Intent upload() {
        Intent done = handle(new Intent("com.amazon.dcp.metrics.UPLOAD_METRICS").putExtra("com.amazon.dcp.metrics.UPLOAD_TAG", "T1"));
        assertEquals("T1", done.getStringExtra("com.amazon.dcp.metrics.UPLOAD_TAG"));
        return done;
    }

    private String[] cached() {
        String[] names = new File(app.getCacheDir(), "upload_cache").list();
        // list() gives null while upload_cache has not been created, so that case counts as no
        // cached files.
        return names == null ? new String[0] : names;
    }

    /** The DET text the upload whose key matches sent (body: header line + gzip DET). */
    private String uploaded(String keyPattern) throws Exception {
        for (LoopbackWebServer.Request request : server.requests()) {
            // Passes over requests whose key parameter does not match the pattern or is not
            // followed by more parameters.
            if (!request.path.matches("/upload\\?key=" + keyPattern + "&.*")) {
                continue;
            }
            byte[] body = request.body;
            int newline = request.bodyString().indexOf('\n');
            // Worked header: for a 100-byte body whose first newline is at index 20, the header
            // must read encoding=gzip&length=79, the count of bytes after the newline.
            assertEquals("encoding=gzip&length=" + (body.length - newline - 1), new String(body, 0, newline, StandardCharsets.UTF_8));
            return IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(
                    Arrays.copyOfRange(body, newline + 1, body.length))), StandardCharsets.UTF_8);
        }
        throw new AssertionError(keyPattern + " not in " + server.requests());
    }

    /** A metrics todo item uploads the new DropBox entry, and the platform metrics merged in time with the DB's. */
    @Test
    public void metricsTodoUploadsDropBoxPlatformAndAppMetrics() throws Exception {
        // Entries up to time 1000 count as already collected, so only the wtf entry at 2000 is
        // uploaded.
        app.getSharedPreferences(DropBoxEntryCollector.DROP_BOX_SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putLong("LastEntryTime", 1000L).commit();
        shadowOf((DropBoxManager) app.getSystemService(Context.DROPBOX_SERVICE)).addData("system_server_wtf", 2000L, "wtf\n".getBytes());
        // The platform file is named with the database's current inventory id, and its three lines
        // must be merged by time with the database event.
        File platform = app.getFileStreamPath("platform_metrics.swver0.swinv" + MetricsDBHolder.getInstance(app).getCurrentSoftwareInventoryId());
        Files.write(platform.toPath(), ("200101:000000 platform:Boot:I::Early::\n"
                + "451231:235959 platform:Boot:I::Late::\n451231:235959 platform:Boot:I::Later::\n").getBytes(StandardCharsets.UTF_8));
        Intent done = handle(new Intent("com.amazon.dcp.messaging.topic.V1.SND.CMND")
                .putExtra("com.amazon.dcp.messaging.MESSAGE_ID", "m1")
                .putExtra("com.amazon.dcp.messaging.MESSAGE_PAYLOAD", "<item type=\"CMND\" action=\"SND\" key=\"k1\"/>".getBytes()));
        assertEquals("MessageResultSucceeded", done.getStringExtra("com.amazon.dcp.metrics.UPLOAD_RESULT"));

        assertTrue(uploaded("DropBox\\.system_server_wtf\\.\\d{8}T\\d{6}").contains(":system_server_wtf:"));
        // The metrics file carries its DET upload header before the events.
        String[] metrics = uploaded("k1").split("\\[Events\\]\n");
        assertTrue(metrics[0], metrics[0].startsWith("[Metadata]\n") && metrics[0].contains("\nLogType: Metrics\n"));
        // After [Events] come four lines: Early, then the database's Tapped counter stamped at the
        // current time, then Late and Later, which shows the merge by time.
        String[] lines = metrics[1].split("\n");
        assertEquals(Arrays.toString(lines), 4, lines.length);
        assertEquals("200101:000000 platform:Boot:I::Early::", lines[0]);
        assertTrue(lines[1], lines[1].endsWith(" com.amazon.dcp:Test:I:com.example.app:Tapped:counter=1:"));
        assertEquals("451231:235959 platform:Boot:I::Late::", lines[2]);
        assertEquals("451231:235959 platform:Boot:I::Later::", lines[3]);
        // Success removes everything uploaded: no cache files remain, the platform file is deleted
        // and the database holds no events.
        assertEquals(0, cached().length);
        assertFalse(platform.exists());
        assertEquals(0, MetricsDBHolder.getInstance(app).collectEventsAndClear().size());
    }

    /** UPLOAD_LOGS uploads the captured logcat, the kernel log, the packages and the file name under the "CS" key. */
    @Test
    public void uploadLogsSendsTheLogs() throws Exception {
        MetricsTestSupport.standIn("/system/bin/dmesg", "echo '[    0.000000] Booting stand-in kernel'");
        // log_cache holds one logcat line in threadtime form, which must come back as a LogCat
        // line with pid and tid in brackets and without the milliseconds.
        Files.write(app.getFileStreamPath("log_cache").toPath(),
                "01-02 03:04:05.678  1234  5678 W ReaderActivity: page: 12 not cached\n".getBytes(StandardCharsets.UTF_8));
        Intent done = handle(new Intent("com.amazon.dcp.metrics.UPLOAD_LOGS").putExtra("com.amazon.dcp.metrics.UPLOAD_TAG", "T2"));
        assertEquals("MessageResultSucceeded", done.getStringExtra("com.amazon.dcp.metrics.UPLOAD_RESULT"));

        // The logs upload key is CS followed by the tag, here CST2.
        String det = uploaded("CST2");
        // Trace: 01-02 03:04:05.678 becomes two year digits, then 0102:030405; W stays the level
        // and ReaderActivity becomes the key.
        assertTrue(det, det.matches("(?s)\\d\\d0102:030405 LogCat:Amzn:W::ReaderActivity::\\[p=1234:t=5678\\] page: 12 not cached\n.*"));
        assertTrue(det, det.contains(":KernelEvent::[    0.000000] Booting stand-in kernel\n"));
        assertTrue(det, det.contains(":PackageInventory:I::com.amazon.dcp:"));
        assertTrue(det, det.contains(".CST2\n"));
    }

    /**
     * UPLOAD_METRICS passes over a metric stored without a package, sends every timing of a timer,
     * and leaves the metrics database open for its other users (a reader opened before the upload).
     */
    @Test
    public void uploadPassesOverAnInvalidMetricAndKeepsEveryTiming() throws Exception {
        MetricsDB db = MetricsDBHolder.getInstance(app);
        MetricsComponent component = new MetricsComponent("Test", app);
        // This counter has no package set, and the upload must leave it out.
        db.incrementCounter(component.generateMetric(MetricIdentifier.Level.INFO, "NoPackage"));
        MetricIdentifier page = component.generateMetric(MetricIdentifier.Level.INFO, "Page");
        page.setPackage("com.example.app");
        db.recordTiming(page, "render", 120);
        db.recordTiming(page, "render", 80);
        // The cursor is opened before the upload, but its count is taken only afterwards, once the
        // database is cleared; it must be zero, and the query must not fail.
        Cursor reader = db.query(MetricsDB.TableID.Counters, new String[] {"metric_name"}, null, null, null);

        assertEquals("MessageResultSucceeded", upload().getStringExtra("com.amazon.dcp.metrics.UPLOAD_RESULT"));
        String det = uploaded("T1");
        assertTrue(det, det.contains(":Tapped:counter=1:"));
        // Both render timings are sent, joined by a semicolon in the order they were recorded.
        assertTrue(det, det.contains(":com.example.app:Page:render=120;render=80:"));
        assertFalse(det, det.contains("NoPackage"));
        assertEquals(0, reader.getCount());
        reader.close();
    }

    /** With the service unreachable the cache file stays and the todo result asks for a retry. */
    @Test
    public void failedUploadKeepsItsFile() throws Exception {
        server.close();
        Intent done = upload();
        assertEquals("MessageResultFailed", done.getStringExtra("com.amazon.dcp.metrics.UPLOAD_RESULT"));
        assertEquals(1, cached().length);
        // The cache file that stays has a name starting with the upload tag T1.
        assertTrue(cached()[0], cached()[0].startsWith("T1."));
    }

    /** A CMND/SND todo item without Wi-Fi is answered "skipped" to messaging and broadcast as such. */
    @Test
    public void todoItemWithoutWifiIsSkipped() {
        wifi(false);
        Intent todo = new Intent("com.amazon.dcp.messaging.topic.V1.SND.CMND")
                .putExtra("com.amazon.dcp.messaging.MESSAGE_ID", "m1")
                .putExtra("com.amazon.dcp.messaging.MESSAGE_PAYLOAD", "<item type=\"CMND\" action=\"SND\" key=\"CSk\"/>".getBytes());
        assertEquals(UploadMetricsMessageHandler.class.getName(),
                app.getPackageManager().resolveService(todo, 0).serviceInfo.name);
        UploadMetricsMessageHandler handler = Robolectric.buildService(UploadMetricsMessageHandler.class).create().get();
        handler.protectedOnHandleIntent(todo);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        sent = sent.subList(sent.size() - 2, sent.size());
        assertEquals("m1", sent.get(0).getStringExtra("com.amazon.dcp.messaging.todov2.RESPONSE_ID"));
        assertEquals(2, sent.get(0).getIntExtra("com.amazon.dcp.messaging.todov2.RESPONSE_STATUS_CODE", 0));
        assertEquals("MessageResultSkipped", sent.get(1).getStringExtra("com.amazon.dcp.metrics.UPLOAD_RESULT"));
        // The completion tag is the item's key, CSk.
        assertEquals("CSk", sent.get(1).getStringExtra("com.amazon.dcp.metrics.UPLOAD_TAG"));
        assertTrue(server.requests().isEmpty());
    }
}
