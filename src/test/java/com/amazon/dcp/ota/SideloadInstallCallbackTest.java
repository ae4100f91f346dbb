/*
 * Exercises sideloaded OS updates placed in external storage on a device set up at build 100.
 * watch is started, and each test polls until a visible outcome. A newer zip whose check-binary
 * succeeds is handed to the recovery system and flagged in progress, and the following boot work
 * clears the flag and records build 200. An older zip is deleted through the media provider. A zip
 * whose check-binary exits non-zero is deleted without install, and its extracted check-binary is
 * removed.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.amazon.dcp.framework.DCPGuiceHelper;
import com.amazon.dcp.framework.DeviceInfo;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import peers.device.MediaProvider;
import peers.device.ShadowRecoverySystem;

/** The sideload path from its boot-time start: watch, stale check, installability checks, install, deletion. */
@RunWith(RobolectricTestRunner.class)
public class SideloadInstallCallbackTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private MediaProvider mMedia;

    @Before
    public void setUp() {
        // Run before every test, so each starts at build 100 with a full battery and a fresh
        // MediaProvider whose deletions can be checked.
        mMedia = SideloadTestFiles.device();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of 10 ms, about ten seconds; the final assertTrue fails the test if
        // the condition is still false.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static File sideload(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    @Test
    public void goodSideloadIsCheckedAndInstalled() throws Exception {
        // Build 200 is above the device's 100, and the script prints two lines and then exits 0.
        final File update = SideloadTestFiles.update(sideload("update-200.zip"), 200, "echo 'V checking'\necho 'P: 100'\nexit 0");
        SideloadInstallCallback.watch(mApp);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowRecoverySystem.sInstalled.isEmpty();
            }
        });

        assertEquals(update.getAbsolutePath(), ShadowRecoverySystem.sInstalled.get(0));
        String osPackage = new DeviceInfo().getOSPackageName();
        SharedPreferences prefs = mApp.getSharedPreferences("install_time_recorder", Context.MODE_PRIVATE);
        // The flag is kept in the install_time_recorder preferences under the OS package name plus
        // a suffix.
        assertTrue(prefs.getBoolean(osPackage + "_sideload_in_progress", false));

        // The first boot on the new build (recovery applied it) records its version and ends the sideload.
        new OTAProcessor(mApp).doBootTimeWork(new LegacyPendingUpdatesDb(mApp));
        assertFalse(prefs.contains(osPackage + "_sideload_in_progress"));
        assertEquals(200, DCPGuiceHelper.getInstance(mApp, InstallTimeRecorder.Factory.class).create(osPackage).getVersion());
    }

    @Test
    public void staleSideloadAtBootIsDeleted() throws Exception {
        // Build 90 is below the device's 100; no check script is written into this zip.
        final File update = SideloadTestFiles.update(sideload("update-90.zip"), 90, null);
        SideloadInstallCallback.watch(mApp);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !update.exists() && mMedia.mDeleted.contains(update.getAbsolutePath());
            }
        });
        assertTrue(ShadowRecoverySystem.sInstalled.isEmpty());
    }

    @Test
    public void sideloadFailingItsCheckProgramIsDeleted() throws Exception {
        final File update = SideloadTestFiles.update(sideload("update-201.zip"), 201, "echo 'E: corrupt'\nexit 2");
        SideloadInstallCallback.watch(mApp);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !update.exists();
            }
        });
        // The extra 200 ms gives any install that would follow the deletion time to show up before
        // asserting that none did.
        Thread.sleep(200);
        assertTrue(ShadowRecoverySystem.sInstalled.isEmpty());
        // The check-binary unpacked into the files directory must be gone after the failed check.
        assertFalse(new File(mApp.getFilesDir(), "check-binary").exists());
    }
}
