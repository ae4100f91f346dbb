/*
 * Checks that CleanupAndRetryFullUpdatesTask deletes finished manifests and keeps unfinished ones.
 * It must also set osFullUpdateRequired in OSUpdateInstaller's preferences and start
 * ManualUpdateCheckerService. A manifest whose only update failed counts as finished here.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.amazon.dcp.framework.DCPGuiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CleanupAndRetryFullUpdatesTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void completedManifestsGoAndAFullUpdateCheckStarts() throws Exception {
        // Marking the only update Failed makes m-done finished, so the task must remove it; m-open
        // stays pending.
        OtaTestSupport.store(app, "m-done", OtaTestSupport.manifest("OS", "com.amazon.os", 1, "http://127.0.0.1:1/a.zip"))
                .getSystemUpdate().changeState(UpdateState.Failed);
        OtaTestSupport.store(app, "m-open", OtaTestSupport.manifest("OS", "com.amazon.os", 2, "http://127.0.0.1:1/b.zip"));
        // Drops the starts made by storing, so the next started service is the task's own.
        shadowOf(app).clearStartedServices();

        DCPGuiceHelper.getInstance(app, CleanupAndRetryFullUpdatesTaskFactory.class).create().run();

        assertEquals(1, new PendingUpdatesDb(app).getManifests().size());
        assertEquals("m-open", new PendingUpdatesDb(app).getManifests().get(0).getIdentifier());
        // The default of false makes the assertion fail if the task never wrote the flag.
        assertTrue(app.getSharedPreferences(OSUpdateInstaller.SHARED_PREFS, Context.MODE_PRIVATE)
                .getBoolean("osFullUpdateRequired", false));
        assertEquals(ManualUpdateCheckerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
