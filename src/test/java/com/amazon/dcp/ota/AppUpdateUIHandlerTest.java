/*
 * Checks that AppUpdateUIHandler, built through its Guice factory over a LegacyPendingUpdatesDb,
 * reacts to a WAN-decision trigger for two app manifests by launching SizeLimitActivity as a new
 * task. The test then builds that activity from the captured intent and compares its alert dialog
 * text with the expected string.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.text.format.Formatter;
import android.widget.TextView;

import com.amazon.dcp.framework.DCPGuiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import peers.device.Device;

/** The app updates' network trigger opens the size-limit dialog for those updates. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateUIHandlerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void triggerOpensTheSizeLimitDialogForTheAppUpdates() {
        Device.register(mApp);
        WanDecisionIntent trigger = new WanDecisionIntent();
        trigger.setAppManifestIdentifiers(new String[] { "apps-1", "apps-2" });
        // The count of manifest identifiers (2) and this byte size are what the dialog message is
        // formatted from, as the last assertion shows.
        trigger.setFileSize(7000000L);

        DCPGuiceHelper.getInstance(mApp, AppUpdateUIHandler.Factory.class).create(new LegacyPendingUpdatesDb(mApp))
                .handleTriggerWANDecision(trigger);

        Intent started = shadowOf(mApp).getNextStartedActivity();
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from an application context,
        // not from an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Resolving through the package manager checks that the intent reaches SizeLimitActivity
        // whether it names the component or only an action.
        assertEquals(SizeLimitActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        // setup() takes the activity through create, start and resume, after which its dialog must
        // be showing.
        Robolectric.buildActivity(SizeLimitActivity.class, started).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Expected body: the multiple-app-updates string filled with 2 and 7000000 bytes as
        // Formatter.formatFileSize renders them.
        assertEquals(mApp.getString(com.amazon.dcp.R.string.wifi_recommended_body_multiple_app_updates, 2,
                Formatter.formatFileSize(mApp, 7000000L)),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
