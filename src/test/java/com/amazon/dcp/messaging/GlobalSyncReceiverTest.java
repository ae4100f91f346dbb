/*
 * Checks that GlobalSyncReceiver, given a global sync broadcast, starts two services in order. The
 * first is an inventory upload with the force flag set. The second is a server message pull tagged
 * as a manual sync.
 */
package com.amazon.dcp.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalSyncReceiverTest {
    /** A global sync asks for a forced inventory upload and a manual todo pull. */
    @Test
    public void globalSyncStartsForcedInventoryUploadAndManualPull() {
        Application app = RuntimeEnvironment.getApplication();
        new GlobalSyncReceiver().onReceive(app, new Intent("com.amazon.dcp.messaging.action.GLOBAL_SYNC"));
        // getNextStartedService returns starts in the order they happened, so the upload must be
        // started before the pull for these checks to pass.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals("com.amazon.dcp.ota.action.UPLOAD_INVENTORY", upload.getAction());
        // The default here is false, so the assertion fails when the extra is missing.
        assertTrue(upload.getBooleanExtra("com.amazon.dcp.ota.EXTRA_FORCE_UPLOAD", false));
        Intent pull = shadowOf(app).getNextStartedService();
        assertEquals("com.amazon.dcp.messaging.action.PROCESS_SERVER_MESSAGES", pull.getAction());
        assertEquals("PullReasonManualSync", pull.getStringExtra("com.amazon.dcp.messaging.PULL_REASON"));
    }
}
