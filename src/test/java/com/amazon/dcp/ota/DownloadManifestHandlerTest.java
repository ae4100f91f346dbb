/*
 * End-to-end check of the download path for a stored OS manifest. Storing it queues
 * PROCESS_UPDATES, runStartedOTAServiceRequests runs that request, and the file comes from a
 * loopback server. The test then checks that the server saw a HEAD then a GET, that the update
 * reached Downloaded with the served bytes on disk, and that an OTA_UPDATE_INSTALLABLE broadcast
 * named the manifest.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.amazon.dcp.framework.DCPGuiceHelper;

import loopback.LoopbackWebServer;
import peers.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadManifestHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readyManifestIsDownloadedFromTheUpdateHostAndAnnounced() throws Exception {
        Device.register(app);
        // Wi-Fi is made the active network before the download starts.
        OtaTestSupport.network(app, ConnectivityManager.TYPE_WIFI);
        try (LoopbackWebServer server = new LoopbackWebServer()) {
            server.respond("*", "/os/update.zip", 200, "OS update 7000");
            // Cleared before storing, so the first queued start is the one that storing causes.
            shadowOf(app).clearStartedServices();
            OtaTestSupport.store(app, "m-dl",
                    OtaTestSupport.manifest("OS", "com.amazon.os", 7000, server.url("/os/update.zip")));

            // PROCESS_UPDATES runs on a worker, as in the service; this thread delivers the broadcasts it waits for.
            assertEquals(OTAService.ACTION_PROCESS_UPDATES, shadowOf(app).peekNextStartedService().getAction());
            OtaTestSupport.runStartedOTAServiceRequests(app);

            // The exact list fixes the order, HEAD before GET, and rules out any other request.
            assertEquals("[HEAD /os/update.zip, GET /os/update.zip]", server.requests().toString());
            LegacyUpdate os = new LegacyPendingUpdatesDb(app).getNonCompletedManifest("m-dl").getSystemUpdate();
            assertEquals(UpdateState.Downloaded, os.getState());
            // Reads the downloaded file through DownloadManagerHelper by the update's download id
            // and compares its text with the served body.
            assertEquals("OS update 7000", new String(Files.readAllBytes(DCPGuiceHelper.getInstance(app,
                    DownloadManagerHelper.class).getFileFromId(os.getDownloadID()).toPath()), StandardCharsets.UTF_8));
            boolean announced = false;
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                // Checks every broadcast, and the action and the extra must match on the same
                // intent.
                announced |= "com.amazon.dcp.ota.action.OTA_UPDATE_INSTALLABLE".equals(sent.getAction())
                        && "m-dl".equals(sent.getStringExtra("com.amazon.dcp.ota.OTA_INSTALLABLE_MANIFEST_ID"));
            }
            assertTrue(announced);
        }
    }
}
