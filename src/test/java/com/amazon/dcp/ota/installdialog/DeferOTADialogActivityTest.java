/*
 * Tests the optional OS install prompt. show() starts DeferOTADialogActivity with
 * SHOW_INSTALL_DIALOG_OPTIONAL, and the activity shows its AlertDialog through a DialogFragment
 * tagged DeferOTADialogFragment. Each test then checks one outcome: a decline counted in the
 * install scheduler's shared preferences, an INSTALL_NOW broadcast, or how many fragments survive
 * a lifecycle change. Because outcomes are read from the latest broadcast, any INSTALL_NOW the
 * activity sends must be the last broadcast.
 */
package com.amazon.dcp.ota.installdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentValues;
import android.os.Looper;
import android.widget.TextView;

import com.amazon.dcp.ota.OTAInstallScheduler;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.dcp.settings.SettingsContract;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The OS install prompt: Install, Later, and the timeout. */
@RunWith(RobolectricTestRunner.class)
public class DeferOTADialogActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private ActivityController<DeferOTADialogActivity> show() {
        // setup() runs create through resume, so the dialog fragment is already showing when this
        // returns.
        return Robolectric.buildActivity(DeferOTADialogActivity.class,
                new Intent("com.amazon.dcp.ota.action.SHOW_INSTALL_DIALOG_OPTIONAL")).setup();
    }

    private static AlertDialog dialog(DeferOTADialogActivity activity) {
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("DeferOTADialogFragment")).getDialog();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // The result is null when nothing was broadcast, so callers can treat "no broadcast" as
        // "no install".
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void laterCountsADecline() {
        DeferOTADialogActivity activity = show().get();
        AlertDialog dialog = dialog(activity);
        assertEquals("A system update is ready to install. Your device will restart to install it.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Install Now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Pressing the negative (Later) button must finish the activity and raise
        // user_declined_install_times from 0 to 1.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, mApp.getSharedPreferences(OTAInstallScheduler.INSTALL_SCHEDULER_SHARED_PREFS, Context.MODE_PRIVATE)
                .getInt("user_declined_install_times", 0));
        // The check passes either when nothing was broadcast or when the last broadcast is not
        // INSTALL_NOW.
        assertTrue(lastBroadcast() == null || !"com.amazon.dcp.ota.action.INSTALL_NOW".equals(lastBroadcast().getAction()));
    }

    @Test
    public void unansweredPromptInstallsWhenItTimesOut() throws Exception {
        ContentValues values = new ContentValues();
        // A 50 ms timeout is written to the device-global settings namespace. The looper is idled
        // and the pending cache sync awaited so the activity reads 50 rather than its default.
        values.put("namespace", SettingsContract.DEVICE_GLOBAL_NAMESPACE);
        values.put("key", "ota_install_dialog_timeout_millis");
        values.put("value", "50");
        mApp.getContentResolver().insert(SettingsContract.VALUES_CONTENT_URI, values);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsCache.getInstance().waitForPendingSync();

        DeferOTADialogActivity activity = show().get();
        // The loop polls up to 200 times at 10 ms, about two seconds, for the timeout to finish
        // the activity.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals("com.amazon.dcp.ota.action.INSTALL_NOW", lastBroadcast().getAction());
    }

    @Test
    public void promptLeftInactiveTooOftenForcesTheInstall() {
        // The inactive-prompt count is stored as a long under the scheduler's preferences and
        // starts at 3.
        mApp.getSharedPreferences(OTAInstallScheduler.INSTALL_SCHEDULER_SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putLong(DeferOTADialogActivity.NUMBER_OF_TIMES_PROMPT_NO_LONGER_ACTIVE_PREF, 3).commit();
        ActivityController<DeferOTADialogActivity> controller = show();

        controller.pause().stop();
        // With the prompt stopped and the count already at 3, running the timer handler directly
        // must force INSTALL_NOW.
        controller.get().handleDialogAfterTimerDelay();

        assertEquals("com.amazon.dcp.ota.action.INSTALL_NOW", lastBroadcast().getAction());
    }

    @Test
    public void promptComingBackShowsItsOneDialogAgain() {
        ActivityController<DeferOTADialogActivity> controller = show();
        controller.pause().stop().restart().start().resume();
        // Stopping and resuming, and then recreating the activity, must each leave exactly one
        // fragment, so the dialog is never added twice.
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
        controller.recreate();
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
    }
}
