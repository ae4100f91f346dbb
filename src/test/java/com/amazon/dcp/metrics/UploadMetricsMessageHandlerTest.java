package com.amazon.dcp.metrics;

import static com.amazon.dcp.messaging.MessagingTestSupport.setting;
import static com.amazon.dcp.messaging.MessagingTestSupport.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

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
        MetricsTestSupport.resetHolders();
        app = RuntimeEnvironment.getApplication();
        server = new LoopbackWebServer();
        server.respond("POST", "/upload", 200, "");
        setting("metrics_upload_url", server.url("/upload"));
        wifi(true);
        MetricIdentifier id = new MetricsComponent("Test", app).generateMetric(MetricIdentifier.Level.INFO, "Tapped");
        id.setPackage("com.example.app");
        MetricsDBHolder.getInstance(app).incrementCounter(id);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent upload() {
        UploadMetricsMessageHandler handler = Robolectric.buildService(UploadMetricsMessageHandler.class).create().get();
        handler.protectedOnHandleIntent(new Intent("com.amazon.dcp.metrics.UPLOAD_METRICS")
                .putExtra("com.amazon.dcp.metrics.UPLOAD_TAG", "T1"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent done = sent.get(sent.size() - 1);
        assertEquals("com.amazon.dcp.metrics.UPLOAD_COMPLETE", done.getAction());
        assertEquals("T1", done.getStringExtra("com.amazon.dcp.metrics.UPLOAD_TAG"));
        return done;
    }

    private String[] cached() {
        String[] names = new File(app.getCacheDir(), "upload_cache").list();
        return names == null ? new String[0] : names;
    }

    /** J3/J4: DB metrics become one cache file, uploaded as header + gzip DET; the file goes, success is broadcast. */
    @Test
    public void uploadsMetricsFromDatabase() throws Exception {
        Intent done = upload();
        assertEquals("MessageResultSucceeded", done.getStringExtra("com.amazon.dcp.metrics.UPLOAD_RESULT"));

        LoopbackWebServer.Request request = server.lastRequest();
        assertTrue(request.path, request.path.startsWith("/upload?key=T1"));
        byte[] body = request.body;
        int newline = request.bodyString().indexOf('\n');
        String header = new String(body, 0, newline, StandardCharsets.UTF_8);
        assertEquals("encoding=gzip&length=" + (body.length - newline - 1), header);
        String det = IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(
                Arrays.copyOfRange(body, newline + 1, body.length))), StandardCharsets.UTF_8);
        assertTrue(det, det.contains(":com.example.app:Tapped:counter=1:"));
        assertEquals(0, cached().length);
    }

    /** J3: with the service unreachable the cache file stays and the todo result asks for a retry. */
    @Test
    public void failedUploadKeepsItsFile() throws Exception {
        server.close();
        Intent done = upload();
        assertEquals("MessageResultFailed", done.getStringExtra("com.amazon.dcp.metrics.UPLOAD_RESULT"));
        assertEquals(1, cached().length);
        assertTrue(cached()[0], cached()[0].startsWith("T1."));
    }

    /** J3: a CMND/SND todo item without Wi-Fi is answered "skipped" to messaging and broadcast as such. */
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
        assertEquals("CSk", sent.get(1).getStringExtra("com.amazon.dcp.metrics.UPLOAD_TAG"));
        assertTrue(server.requests().isEmpty());
    }
}
