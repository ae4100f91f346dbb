package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import loopback.LoopbackWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DownloadManifestHandlerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readyManifestIsDownloadedFromTheUpdateHostAndAnnounced() throws Exception {
        DeviceDownloadService downloads = new DeviceDownloadService(app, folder.getRoot());
        shadowOf(app).setSystemService("amazon_download", downloads);
        // The device's cache partition, where the downloads go.
        Object cache = ReflectionHelpers.getStaticField(Environment.class, "DIR_DOWNLOAD_CACHE");
        ReflectionHelpers.setStaticField(Environment.class, "DIR_DOWNLOAD_CACHE", folder.newFolder("cache"));
        try (LoopbackWebServer server = new LoopbackWebServer()) {
            server.respond("*", "/os/update.zip", 200, "OS update 7000");
            shadowOf(app).clearStartedServices();
            OtaTestSupport.store(app, "m-dl",
                    OtaTestSupport.manifest("OS", "com.amazon.os", 7000, server.url("/os/update.zip")));

            // PROCESS_UPDATES runs on a worker, as in the service; this thread delivers the broadcasts it waits for.
            final Intent intent = shadowOf(app).getNextStartedService();
            assertEquals(OTAService.ACTION_PROCESS_UPDATES, intent.getAction());
            final OTAService service = Robolectric.buildService(OTAService.class, intent).create().get();
            Thread worker = new Thread(() -> service.protectedOnHandleIntent(intent));
            worker.start();
            while (worker.isAlive()) {
                ShadowLooper.idleMainLooper();
                worker.join(20);
            }

            assertEquals("[HEAD /os/update.zip, GET /os/update.zip]", server.requests().toString());
            LegacyUpdate os = new LegacyPendingUpdatesDb(app).getNonCompletedManifest("m-dl").getSystemUpdate();
            assertEquals(UpdateState.Downloaded, os.getState());
            assertEquals("OS update 7000", new String(Files.readAllBytes(Paths.get(
                    downloads.rows.get(os.getDownloadID()).file)), StandardCharsets.UTF_8));
            boolean announced = false;
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                announced |= "com.amazon.dcp.ota.action.OTA_UPDATE_INSTALLABLE".equals(sent.getAction())
                        && "m-dl".equals(sent.getStringExtra("com.amazon.dcp.ota.OTA_INSTALLABLE_MANIFEST_ID"));
            }
            assertTrue(announced);
        } finally {
            ReflectionHelpers.setStaticField(Environment.class, "DIR_DOWNLOAD_CACHE", cache);
        }
    }
}
