/*
 * Checks that OTAReceiver, given a DISABLE_NETWORK_PROMPT decision in which the user approved
 * mobile data for app manifest m-wan, does two things. It records that decision on the stored app
 * update and starts PROCESS_UPDATES for that manifest.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import peers.device.Device;

@RunWith(RobolectricTestRunner.class)
public class DownloadManifestNowTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void approvedWanDecisionMarksTheAppUpdatesAndProcessesTheirManifestNow() throws Exception {
        Device.register(app);
        OtaTestSupport.store(app, "m-wan", OtaTestSupport.manifest("APPLICATION", "com.example.app", 2,
                "http://127.0.0.1:1/app.apk"));
        // Drops the start made by storing, so the poll below finds only the receiver's start.
        shadowOf(app).clearStartedServices();
        WanDecisionIntent decision = new WanDecisionIntent("com.amazon.dcp.ota.action.DISABLE_NETWORK_PROMPT");
        decision.setAppManifestIdentifiers(new String[] { "m-wan" });
        decision.setDidUserApproveWan(true);

        // onReceive is called directly, so no receiver permission or registration is involved.
        new OTAReceiver().onReceive(app, decision);

        Intent started = null;
        // Polls up to 100 times with 20 ms sleeps, since the start follows work that needs both
        // main-looper turns and real time. started stays null on timeout, and the next assertion
        // then fails.
        for (int i = 0; i < 100 && started == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(OTAService.ACTION_PROCESS_UPDATES, started.getAction());
        assertEquals("m-wan", started.getStringExtra(OTAService.EXTRA_MANIFEST_ID));
        // Index 0 is the manifest's only update.
        assertTrue(new LegacyPendingUpdatesDb(app).getNonCompletedManifest("m-wan").getUpdates().get(0)
                .getUserMadeWANDecision());
    }
}
