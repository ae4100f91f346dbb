/*
 * Tests the Wi-Fi recommended dialog shown by SizeLimitActivity. The first test replaces the
 * download service to record which download ids get their network prompt disabled, stores an app
 * manifest pointing at download 7, and opens the dialog for a 5,000,000 byte file. Pressing
 * Download Now must finish the activity, open system updates and broadcast an approving decision.
 * That decision in turn must start processing of the manifest, disable the prompt for download 7
 * and mark the update as a user WAN decision. The second test checks that the dialog clears a
 * pending notification and is not stacked on resume.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import peers.device.DeviceDownloadService;

/** The Wi-Fi recommended dialog and the app updates' network decision it sends. */
@RunWith(RobolectricTestRunner.class)
public class SizeLimitActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void downloadNowApprovesMobileDataForTheAppUpdates() throws Exception {
        final List<Long> promptsDisabled = new ArrayList<Long>();
        // The anonymous subclass overrides only disableNetworkPrompt, recording the first id of
        // each call; every other call goes to the download service itself.
        shadowOf(mApp).setSystemService("amazon_download", new DeviceDownloadService(mApp) {
            @Override
            public void disableNetworkPrompt(long[] ids) {
                promptsDisabled.add(ids[0]);
            }
        });
        LegacyUpdateManifest stored = OtaTestSupport.store(mApp, "apps-1",
                OtaTestSupport.manifest("APPLICATION", "com.example.app", 2, "http://127.0.0.1:9/app.apk"));
        // The local URI ends in 7, which is the download id expected in the recorded prompts
        // below.
        stored.getUpdates().get(0).setLocalURI(Uri.parse("content://downloads/my_downloads/7"));

        WanDecisionIntent intent = new WanDecisionIntent("com.amazon.dcp.ota.action.SHOW_SIZE_LIMIT_DIALOG");
        intent.setFileSize(5000000L);
        intent.setAppManifestIdentifiers(new String[] { "apps-1" });
        ActivityController<SizeLimitActivity> controller =
                Robolectric.buildActivity(SizeLimitActivity.class, intent).setup();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Wi-Fi Recommended", shadowOf(dialog).getTitle().toString());
        // The expected body is built from the same string resource and Formatter call, so it does
        // not depend on how 5,000,000 bytes are rounded or which unit is shown.
        assertEquals(mApp.getString(com.amazon.dcp.R.string.wifi_recommended_body_single_app_update,
                Formatter.formatFileSize(mApp, 5000000L)), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Download Now", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        assertEquals("com.android.settings.SYSTEM_UPDATES", shadowOf(mApp).getNextStartedActivity().getAction());
        // The decision is taken as the last broadcast sent, so it must come after any other
        // broadcast the click causes.
        Intent decision = shadowOf(mApp).getBroadcastIntents().get(shadowOf(mApp).getBroadcastIntents().size() - 1);
        assertEquals("com.amazon.dcp.ota.action.DISABLE_NETWORK_PROMPT", decision.getAction());
        assertTrue(decision.getBooleanExtra("DidUserApproveWan", false));

        // The decision reaches the app update handler: the updates are approved and downloaded now.
        Intent started = null;
        // The service start comes after the decision broadcast is handled, so the test polls up to
        // 500 times at 10 ms for it.
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(mApp).getNextStartedService();
            Thread.sleep(10);
        }
        assertEquals(OTAService.ACTION_PROCESS_UPDATES, started.getAction());
        assertEquals("apps-1", started.getStringExtra(OTAService.EXTRA_MANIFEST_ID));
        assertEquals("[7]", promptsDisabled.toString());
        // The stored update, read back fresh, must carry the user's WAN decision as well as having
        // its prompt disabled.
        assertTrue(new LegacyPendingUpdatesDb(mApp).getNonCompletedManifest("apps-1").getUpdates().get(0)
                .getUserMadeWANDecision());
    }

    /** Showing the dialog takes its notification away; coming back shows the one dialog, not another on top. */
    @Test
    public void dialogReplacesItsNotificationAndComesBackAlone() {
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted before launch; none may remain once the dialog shows.
        notifications.notify(4, new Notification());
        ActivityController<SizeLimitActivity> controller = Robolectric.buildActivity(SizeLimitActivity.class,
                new WanDecisionIntent("com.amazon.dcp.ota.action.SHOW_SIZE_LIMIT_DIALOG")).setup();
        assertEquals(0, shadowOf(notifications).size());

        // Pausing and resuming runs the resume path again; counting the shown dialogs that are
        // still showing catches a second dialog stacked on the first.
        controller.pause().resume();
        int showing = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            showing += dialog.isShowing() ? 1 : 0;
        }
        assertEquals(1, showing);
    }
}
