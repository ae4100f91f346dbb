/*
 * Two OTAService scenarios are driven from stored manifests. The first acts out the boot after an
 * OS install: the update is left in Installing and the build property is set to the manifest's
 * version. A boot broadcast must then complete the manifest, reset the OS update type and zero
 * both install-scheduler counters. The second leaves an OS update downloaded with no boot. It
 * expects three things: a broadcast announcing the update as installable, an error broadcast
 * asking for user interaction, and a started optional install dialog, while the update stays
 * Downloaded.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import peers.device.Device;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OTAProcessorTest {
    /**
     * Gives each test a fresh empty update.zip to mark as downloaded; JUnit deletes the folder
     * after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootAfterOSInstallCompletesTheManifestAndResetsTheCounters() throws Exception {
        Device.register(app);
        LegacyUpdateManifest manifest = OtaTestSupport.store(app, "m-os",
                OtaTestSupport.manifest("OS", "com.amazon.os", 5123, "http://127.0.0.1:1/update.zip"));
        LegacyUpdate os = manifest.getUpdates().get(0);
        OtaTestSupport.markDownloaded(app, os, folder.newFile("update.zip"));
        os.changeState(UpdateState.Installing);
        // Set equal to the manifest's versionCode, 5123, so the running build matches the update
        // left in Installing.
        ShadowSystemProperties.override("ro.build.version.number", "5123");
        // Seeded with 3 so that the assertion of 0 below shows the boot work reset it; the -1
        // defaults there would expose a missing key.
        app.getSharedPreferences(OTAInstallScheduler.INSTALL_SCHEDULER_SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putInt("user_declined_install_times", 3).commit();
        shadowOf(app).clearStartedServices();

        // The receiver is called directly rather than through a broadcast, so no permission or
        // receiver registration is involved.
        new OTAReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        OtaTestSupport.runStartedOTAServiceRequests(app);

        UpdateManifest done = new PendingUpdatesDb(app).getManifest("m-os");
        assertTrue(done.isCompleted() && done.isSuccessful());
        assertEquals("OS_TYPE_UNINITIALIZED", app.getSharedPreferences(OSUpdateInstaller.SHARED_PREFS,
                Context.MODE_PRIVATE).getString("osUpdateType", null));
        assertEquals(0, app.getSharedPreferences(OTAInstallScheduler.INSTALL_SCHEDULER_SHARED_PREFS,
                Context.MODE_PRIVATE).getInt("user_declined_install_times", -1));
        assertEquals(0, app.getSharedPreferences(OTAInstallScheduler.INSTALL_SCHEDULER_SHARED_PREFS,
                Context.MODE_PRIVATE).getLong("number_of_times_prompt_no_longer_active_pref", -1));
    }

    @Test
    public void downloadedManifestIsAnnouncedAndWaitsForTheUserToInstall() throws Exception {
        Device.register(app);
        // Cleared before storing, so the requests run below are exactly those started by the
        // import and the download marking.
        shadowOf(app).clearStartedServices();
        LegacyUpdateManifest manifest = OtaTestSupport.store(app, "m-ready",
                OtaTestSupport.manifest("OS", "com.amazon.os", 6000, "http://127.0.0.1:1/update.zip"));
        OtaTestSupport.markDownloaded(app, manifest.getSystemUpdate(), folder.newFile("update.zip"));

        OtaTestSupport.runStartedOTAServiceRequests(app);

        assertEquals(UpdateState.Downloaded, new LegacyPendingUpdatesDb(app).getNonCompletedManifest("m-ready")
                .getSystemUpdate().getState());
        // Each broadcast is flattened to its action, manifest id and error code, with null and -1
        // where an extra is absent, so contains() can match a whole broadcast.
        List<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent.add(intent.getAction() + " " + intent.getStringExtra("com.amazon.dcp.ota.OTA_INSTALLABLE_MANIFEST_ID")
                    + " " + intent.getIntExtra("com.amazon.dcp.ota.UPDATE_ERROR_CODE", -1));
        }
        // The installable broadcast carries the manifest id but no error code, hence -1; the error
        // broadcast carries the code but no id, hence null.
        assertTrue(sent.toString(), sent.contains("com.amazon.dcp.ota.action.OTA_UPDATE_INSTALLABLE m-ready -1"));
        assertTrue(sent.toString(), sent.contains("com.amazon.dcp.ota.action.UPDATE_ERROR null "
                + OTAConstants.UpdateError.USER_INTERACTION_REQUIRED.value()));
        // The optional dialog is expected even though OtaTestSupport.manifest sets forceInstall to
        // true.
        assertEquals("com.amazon.dcp.ota.action.SHOW_INSTALL_DIALOG_OPTIONAL",
                shadowOf(app).getNextStartedActivity().getAction());
    }
}
