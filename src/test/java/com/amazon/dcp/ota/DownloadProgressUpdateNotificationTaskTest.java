/*
 * Checks that the progress task, once executed, shows notification id 1 titled "Downloading system
 * update" while the stored OS update is Downloading, and removes it after the update becomes
 * Complete. The progress helper drives state changes and polls the notification manager until the
 * wanted visibility appears.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.amazon.dcp.framework.DCPGuiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadProgressUpdateNotificationTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Moves the update to the state until the progress notification is (or is no longer) shown. */
    private Notification progress(LegacyUpdate update, UpdateState state, boolean shown) throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reapplies the state on each try, up to 100 tries with 20 ms sleeps, in case the task had
        // not yet picked up an earlier change. The loop stops as soon as the presence of id 1
        // matches shown.
        for (int i = 0; i < 100 && (shadowOf(manager).getNotification(1) != null) != shown; i++) {
            update.changeState(state);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Returns whatever id 1 holds after the loop, null when nothing is shown, even if the wait
        // ran out.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void osDownloadShowsProgressUntilTheUpdateEnds() throws Exception {
        LegacyUpdate os = OtaTestSupport.store(app, "m-os", OtaTestSupport.manifest("OS", "com.amazon.os", 7,
                "http://127.0.0.1:1/update.zip")).getSystemUpdate();

        // execute() only starts the task; the polling in progress waits for its effect.
        DCPGuiceHelper.getInstance(app, DownloadProgressUpdateNotificationTask.Factory.class).create().execute();
        Notification shown = progress(os, UpdateState.Downloading, true);
        assertNotNull(shown);
        assertEquals("Downloading system update", shown.extras.getString("android.title"));

        assertNull(progress(os, UpdateState.Complete, false));
    }
}
