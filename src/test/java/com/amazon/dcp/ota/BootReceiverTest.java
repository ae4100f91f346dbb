/*
 * Robolectric tests of BootReceiver. Each test broadcasts BOOT_COMPLETED to the app's own package,
 * waits until the receiver component has disabled itself, and inspects the broadcasts sent on the
 * way. With an empty OTA status database present, INSTALL_SUCCESS must be the last broadcast;
 * without it, no such broadcast may appear. A third test stores one manifest with an app and an OS
 * update, serves both files from a loopback web server, and drives them through download and
 * install until the device reports the new build.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.amazon.dcp.framework.DeviceInfo;

import loopback.LoopbackWebServer;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Component name used to read the receiver's enabled state, which ends as disabled once the
     * boot handling is done.
     */
    private final ComponentName receiver = new ComponentName(app, BootReceiver.class);

    @Before
    public void setUp() {
        // The device's stand-ins (stubs/peers/java/peers/device) registered with the host, at build 100.
        SideloadTestFiles.device();
    }

    /**
     * Returns every broadcast sent since the test began, not only those caused by the boot.
     */
    private List<Intent> bootAndCollect() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Polls up to 50 times with 20 ms sleeps, about one second, because the disable can arrive
        // only after both main-looper turns and real time. Running out of tries is not reported
        // here; the callers' assertions catch it.
        for (int i = 0; i < 50 && app.getPackageManager().getComponentEnabledSetting(receiver)
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle delivers anything posted just before the disable was seen.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void bootWithOtaDatabaseReportsInstallSuccessAndDisables() throws Exception {
        File db = app.getDatabasePath("com.amazon.dcp.ota.otastatusprovider.db");
        db.getParentFile().mkdirs();
        // An empty file is enough to take the INSTALL_SUCCESS path.
        assertTrue(db.createNewFile());

        List<Intent> sent = bootAndCollect();

        // Only the last broadcast is checked, so INSTALL_SUCCESS must be the final one sent.
        assertEquals("com.amazon.device.software.ota.INSTALL_SUCCESS", sent.get(sent.size() - 1).getAction());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void bootDownloadsAndInstallsThePendingAppAndOSUpdates() throws Exception {
        // Wi-Fi is made the active network before any download starts.
        OtaTestSupport.network(app, ConnectivityManager.TYPE_WIFI);
        try (LoopbackWebServer server = new LoopbackWebServer()) {
            server.respond("*", "/app.apk", new LoopbackWebServer.Response(200,
                    Files.readAllBytes(OtaTestSupport.exampleApp().toPath())));
            server.respond("*", "/os.zip", new LoopbackWebServer.Response(200, Files.readAllBytes(
                    SideloadTestFiles.update(new File(app.getCacheDir(), "os.zip"), 200, null).toPath())));
            String apps = OtaTestSupport.manifest("APPLICATION", "com.example.app", 2, server.url("/app.apk"));
            // The OS item is given installOrder 2 so that it follows the app item, which keeps
            // installOrder 1.
            String os = OtaTestSupport.manifest("OS", "com.amazon.os", 200, server.url("/os.zip"))
                    .replace("\"installOrder\":1", "\"installOrder\":2");
            // Splices the two manifests into one: the app manifest's closing "]}" is replaced by a
            // comma plus the OS manifest's text after its first '[', giving manifest m-boot with
            // two items.
            OtaTestSupport.store(app, "m-boot", apps.replace("]}", "," + os.substring(os.indexOf('[') + 1)));
            // Clears the start that storing made, so only the starts caused by the boot are run
            // below.
            shadowOf(app).clearStartedServices();

            bootAndCollect();
            OtaTestSupport.runStartedOTAServiceRequests(app);
            // Both downloaded, the app installed; the OS update waits for the user, who installs it now.
            assertEquals(2, app.getPackageManager().getPackageInfo("com.example.app", 0).versionCode);
            assertEquals(UpdateState.Downloaded, new LegacyPendingUpdatesDb(app).getNonCompletedManifest("m-boot")
                    .getSystemUpdate().getState());
            // INSTALL_NOW is sent to this package with INSTALL_OS as the receiver permission.
            app.sendBroadcast(new Intent("com.amazon.dcp.ota.action.INSTALL_NOW").setPackage(app.getPackageName()),
                    "com.android.amazon.dcp.ota.permission.INSTALL_OS");
            ShadowLooper.idleMainLooper();
            OtaTestSupport.runStartedOTAServiceRequests(app);
        }

        // The device now reports build 200, the build of the served OS package, instead of 100.
        assertEquals(200, new DeviceInfo().getBuildNumber());
        UpdateManifest done = new PendingUpdatesDb(app).getManifest("m-boot");
        // Both completion and success must hold for the whole manifest.
        assertTrue(done.isCompleted() && done.isSuccessful());
    }

    @Test
    public void bootWithoutOtaDatabaseOnlyDisables() throws Exception {
        List<Intent> sent = bootAndCollect();

        // Every broadcast is checked, since INSTALL_SUCCESS must not appear anywhere.
        for (Intent intent : sent) {
            assertTrue(!"com.amazon.device.software.ota.INSTALL_SUCCESS".equals(intent.getAction()));
        }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
    }
}
