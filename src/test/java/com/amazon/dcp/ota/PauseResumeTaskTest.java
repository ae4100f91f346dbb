/*
 * Runs a real download from a loopback web server for a manifest whose pauseWhenMetered flag is
 * prepended to the usual single-update JSON. The OTAService worker runs on its own thread, and the
 * test waits until the stored update is Downloading. A mobile network broadcast must then pause
 * the download and let the worker end. A later Wi-Fi broadcast must set the update Downloading
 * again, with the download service reporting success. The state is read back from the database
 * each time.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.amazon.android.app.IAmazonDownloadManager;

import java.nio.file.Files;

import loopback.LoopbackWebServer;
import peers.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A manifest that asks to pause on metered networks pauses and resumes its downloads on network changes. */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTaskTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void meteredNetworkPausesTheDownloadAndEndsTheWorkerAndUnmeteredResumesIt() throws Exception {
        Device.register(mApp);
        try (LoopbackWebServer server = new LoopbackWebServer()) {
            server.respond("*", "/a.apk", new LoopbackWebServer.Response(200,
                    Files.readAllBytes(OtaTestSupport.exampleApp().toPath())));
            shadowOf(mApp).clearStartedServices();
            // substring(1) drops the opening brace of the built manifest, so the flag joins the
            // same JSON object.
            OtaTestSupport.store(mApp, "m-1", "{\"pauseWhenMetered\":true,"
                    + OtaTestSupport.manifest("APPLICATION", "com.example.app", 2, server.url("/a.apk")).substring(1));

            // On the mobile network the Wi-Fi only download waits; the worker waits for it.
            Thread worker = OtaTestSupport.startWorker(shadowOf(mApp).getNextStartedService());
            // Up to 500 rounds of 10 ms, about five seconds, so the network change reaches a
            // download that has already started.
            for (int i = 0; i < 500 && stored().getState() != UpdateState.Downloading; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            networkChange(ConnectivityManager.TYPE_MOBILE);
            OtaTestSupport.serveUntilEnd(worker);
            assertEquals(UpdateState.DownloadPaused, stored().getState());
            assertEquals(DownloadManager.STATUS_PAUSED, status());

            networkChange(ConnectivityManager.TYPE_WIFI);
            assertEquals(UpdateState.Downloading, stored().getState());
            assertEquals(DownloadManager.STATUS_SUCCESSFUL, status());
        }
    }

    /**
     * Sets the active network first and then broadcasts the change, so receivers that query
     * connectivity see the new type; idling delivers the broadcast.
     */
    private void networkChange(int type) {
        OtaTestSupport.network(mApp, type);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    private LegacyUpdate stored() {
        return new LegacyPendingUpdatesDb(mApp).getNonCompletedManifest("m-1").getUpdates().get(0);
    }

    /**
     * Looks the download up by the id stored on the update and reads the first row's status in
     * DownloadManager terms.
     */
    private int status() {
        IAmazonDownloadManager.ResultSet row = ((IAmazonDownloadManager) mApp.getSystemService("amazon_download"))
                .createQuery().setFilterById(new long[] { stored().getDownloadID() }).runQuery();
        row.moveToFirst();
        return row.getTranslatedStatus();
    }
}
