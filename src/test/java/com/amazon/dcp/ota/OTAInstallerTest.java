/*
 * Checks the install-now path for an app update. A manifest with one APPLICATION update is
 * imported and marked downloaded against the example APK. The INSTALL_NOW broadcast is then sent
 * with the install permission and must lead, through the OTAService requests it starts, to three
 * results: the package at version 2, a completed and successful manifest, and a recorded install
 * version of 2.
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
public class OTAInstallerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void installNowBroadcastInstallsTheDownloadedAppUpdate() throws Exception {
        Device.register(app);
        LegacyUpdateManifest manifest = OtaTestSupport.store(app, "m-app",
                OtaTestSupport.manifest("APPLICATION", "com.example.app", 2, "http://127.0.0.1:1/app.apk"));
        OtaTestSupport.markDownloaded(app, manifest.getUpdates().get(0), OtaTestSupport.exampleApp());
        // Clearing here means runStartedOTAServiceRequests only sees services started after this
        // point, by the broadcast and whatever it triggers.
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent("com.amazon.dcp.ota.action.INSTALL_NOW").setPackage(app.getPackageName()),
                "com.android.amazon.dcp.ota.permission.INSTALL_OS");
        // The receiver runs on the main looper, so the looper has to be idled before the services
        // it starts can be collected.
        ShadowLooper.idleMainLooper();
        OtaTestSupport.runStartedOTAServiceRequests(app);

        // Version 2 is the versionCode of both the manifest and the example APK, so it shows the
        // downloaded file was installed.
        assertEquals(2, app.getPackageManager().getPackageInfo("com.example.app", 0).versionCode);
        UpdateManifest done = new PendingUpdatesDb(app).getManifest("m-app");
        assertTrue(done.isCompleted() && done.isSuccessful());
        assertEquals(2, new InstallTimeRecorder.Factory(new com.amazon.dcp.framework.SharedPreferencesFactory(app))
                .create("com.example.app").getVersion());
    }
}
