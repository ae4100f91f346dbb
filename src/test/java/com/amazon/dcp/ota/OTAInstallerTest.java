package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OTAInstallerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void installNowBroadcastInstallsTheDownloadedAppUpdate() throws Exception {
        DeviceDownloadService downloads = new DeviceDownloadService(app, folder.getRoot());
        shadowOf(app).setSystemService("amazon_download", downloads);
        shadowOf(app).setSystemService("amazon_package", new DevicePackageManager(app));
        LegacyUpdateManifest manifest = OtaTestSupport.store(app, "m-app",
                OtaTestSupport.manifest("APPLICATION", "com.example.app", 31, "http://127.0.0.1:1/app.apk"));
        OtaTestSupport.markDownloaded(manifest.getUpdates().get(0), downloads,
                OtaTestSupport.write(folder.newFile("app.apk"), "com.example.app 31"));
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent("com.amazon.dcp.ota.action.INSTALL_NOW").setPackage(app.getPackageName()),
                "com.android.amazon.dcp.ota.permission.INSTALL_OS");
        ShadowLooper.idleMainLooper();
        OtaTestSupport.runStartedOTAServiceRequests(app);

        assertEquals(31, app.getPackageManager().getPackageInfo("com.example.app", 0).versionCode);
        UpdateManifest done = new PendingUpdatesDb(app).getManifest("m-app");
        assertTrue(done.isCompleted() && done.isSuccessful());
        assertEquals(31, new InstallTimeRecorder.Factory(new com.amazon.dcp.framework.SharedPreferencesFactory(app))
                .create("com.example.app").getVersion());
    }
}
