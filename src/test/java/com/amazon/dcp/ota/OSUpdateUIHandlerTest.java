/*
 * One test of OSUpdateUIHandler for an OS update stored with networkType WAN, a local download URI
 * with id 12 and a size of 300000000 bytes. The system download service is replaced by a
 * DeviceDownloadService subclass that records the ids passed to disableNetworkPrompt. While
 * undecided, the trigger opens the size-limit dialog with that id and size, and a lost network
 * gives the connection-lost notification. After an approval broadcast the decision is stored, the
 * prompt for id 12 is disabled and PROCESS_UPDATES starts for os-1; a handler built afterwards
 * then reports the update as paused.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.amazon.dcp.framework.DCPGuiceHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import peers.device.DeviceDownloadService;

/** The OS update's network decision, its trigger and its network notification. */
@RunWith(RobolectricTestRunner.class)
public class OSUpdateUIHandlerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void mobileDataDecisionForTheOSUpdate() throws Exception {
        final List<Long> promptsDisabled = new ArrayList<Long>();
        // Registered under that service name, so the handler's lookup of it gets this recorder.
        shadowOf(mApp).setSystemService("amazon_download", new DeviceDownloadService(mApp) {
            @Override
            public void disableNetworkPrompt(long[] ids) {
                // Keeps only the first id of each call.
                promptsDisabled.add(ids[0]);
            }
        });
        LegacyUpdate os = OtaTestSupport.store(mApp, "os-1", OtaTestSupport.manifest("OS", "com.amazon.os", 300,
                "http://127.0.0.1:9/os.zip").replace("\"forceInstall\":true", "\"forceInstall\":true,\"networkType\":\"WAN\""))
                .getUpdates().get(0);
        // Id 12 is the last path segment of this URI, and the dialog check reads 12 back as the
        // download identifier.
        os.setLocalURI(Uri.parse("content://downloads/my_downloads/12"));
        os.setFileSize(300000000L);
        while (shadowOf(mApp).getNextStartedService() != null) {
            // drops the processing request that storing the manifest made
        }
        OSUpdateUIHandler handler = DCPGuiceHelper.getInstance(mApp, OSUpdateUIHandler.Factory.class)
                .create(new LegacyPendingUpdatesDb(mApp));
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        // Undecided: the trigger asks through the size-limit dialog; a lost network is reported as such.
        handler.handleTriggerWANDecision();
        WanDecisionIntent dialog = new WanDecisionIntent();
        // Copies the started activity's extras so the WanDecisionIntent getters can read them; -1
        // is returned when an extra is missing.
        dialog.putExtras(shadowOf(mApp).getNextStartedActivity());
        assertEquals(12, dialog.getDownloadIdentifier(-1));
        assertEquals(300000000L, dialog.getFileSize(-1));
        WanDecisionIntent lost = new WanDecisionIntent();
        lost.setDownloadIdentifier(12);
        // The lost intent carries only download id 12.
        handler.handleNetworkNotification(lost);
        assertEquals(mApp.getString(com.amazon.dcp.R.string.ota_connection_lost),
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));

        // The user's approval comes back through the DISABLE_NETWORK_PROMPT broadcast.
        WanDecisionIntent approval = new WanDecisionIntent("com.amazon.dcp.ota.action.DISABLE_NETWORK_PROMPT");
        approval.setDidUserApproveWan(true);
        // Sent to this package with PROCESS_UPDATES as the required receiver permission.
        mApp.sendBroadcast(approval.setPackage(mApp.getPackageName()), "com.amazon.dcp.ota.permission.PROCESS_UPDATES");
        Intent started = null;
        // Up to 500 rounds of 10 ms, stopping at the first started service.
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(mApp).getNextStartedService();
            Thread.sleep(10);
        }
        assertEquals("os-1", started.getStringExtra(OTAService.EXTRA_MANIFEST_ID));
        assertEquals("[12]", promptsDisabled.toString());
        assertTrue(new LegacyPendingUpdatesDb(mApp).getNonCompletedManifest("os-1").getSystemUpdate().getUserMadeWANDecision());

        // A new handler over a new database reads the stored approval, so the same lost-network
        // intent now gives the paused notice.
        DCPGuiceHelper.getInstance(mApp, OSUpdateUIHandler.Factory.class).create(new LegacyPendingUpdatesDb(mApp))
                .handleNetworkNotification(lost);
        List<String> titles = new ArrayList<String>();
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            titles.add(n.extras.getString("android.title"));
        }
        // Uses contains, since the earlier connection-lost notification can still be listed.
        assertTrue(titles.contains(mApp.getString(com.amazon.dcp.R.string.ota_os_update_paused)));
    }
}
