/*
 * Tests the sideload update path, driving the real service under Robolectric. Broadcasts go
 * straight to the service's mount receiver, which answers by starting the service. The test then
 * calls onHandleIntent itself to look up, install or delete update files that SideloadTestFiles
 * writes into the kindleupdates folder. Results are read from three places: installs recorded in
 * ShadowRecoverySystem.sInstalled, deletions recorded by the media provider, and the sticky
 * update-state broadcast. setUp runs before each test, so every test gets a fresh provider and
 * service.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import peers.device.MediaProvider;
import peers.device.ShadowRecoverySystem;

/** The older sideload path: update files in the kindleupdates folder of external storage. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesLookupServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Every test writes its update files here, and after boot the service must have left a
     * .nomedia marker in this folder.
     */
    private final File mFolder = new File(Environment.getExternalStorageDirectory(), "kindleupdates");
    private UpdatesLookupService mService;
    private MediaProvider mMedia;

    @Before
    public void setUp() {
        // The device media provider records every path it deletes in mDeleted, which the last test
        // checks.
        mMedia = SideloadTestFiles.device();
        mService = Robolectric.buildService(UpdatesLookupService.class).create().get();
    }

    /** Hands a broadcast to the mount receiver and returns the service start it makes. */
    private Intent receive(Intent broadcast) throws InterruptedException {
        // The receiver is built and called directly with the application as its context, so no
        // manifest registration is needed; the service start it asks for is then collected from
        // the shadow application.
        new UpdatesLookupService.MountStatusChangedReceiver().onReceive(mApp, broadcast);
        return started();
    }

    /** Waits for the next service start. */
    private Intent started() throws InterruptedException {
        // Each round idles the main looper so queued work can run, then checks for a started
        // service. After 500 rounds of 10 ms, about five seconds, the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(mApp).getNextStartedService();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no service started");
    }

    /**
     * Passing a null receiver only returns the current sticky intent. The result is null when no
     * update state has been broadcast yet, so a test can tell "never reported" apart from a
     * reported false.
     */
    private Boolean updatesFound() {
        Intent state = mApp.registerReceiver(null, new IntentFilter("com.amazon.dcp.ota.action.UPDATE_STATE_CHANGED"));
        return state == null ? null : state.getBooleanExtra("com.amazon.ota.UPDATES_FOUND", false);
    }

    @Test
    public void oneUpdateFileIsReportedAndInstalled() throws Exception {
        // Boot completion has to make the receiver ask for a USB state check, and by then the
        // service must already have created the .nomedia marker.
        assertEquals("com.amazon.dcp.ota.action.CHECK_USB_STATE", receive(new Intent(Intent.ACTION_BOOT_COMPLETED)).getAction());
        assertTrue(new File(mFolder, ".nomedia").exists());
        // The update file is given version 200; the intent produced by the mount broadcast that
        // follows is handed to the service, which must report updates found.
        File update = SideloadTestFiles.update(new File(mFolder, "update-200.bin"), 200, null);

        Intent check = receive(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        mService.onHandleIntent(check);
        assertEquals(Boolean.TRUE, updatesFound());

        // DO_UPDATES must pass exactly one file, the one written above, to the recovery system.
        mService.onHandleIntent(new Intent("com.amazon.dcp.ota.action.DO_UPDATES"));
        assertEquals(1, ShadowRecoverySystem.sInstalled.size());
        assertEquals(update.getAbsolutePath(), ShadowRecoverySystem.sInstalled.get(0));
    }

    /** The host's file observer reports deletions only; a deleted update file starts the lookup as a written one does. */
    @Test
    public void updateFileDeletedWhileWatchedStartsALookup() throws Exception {
        // A sticky USB state with the cable connected starts a check. A second service instance
        // handles it, and that is what puts the folder under watch for this test.
        mApp.sendStickyBroadcast(new Intent(UpdatesLookupService.ACTION_USB_STATE).putExtra(UpdatesLookupService.USB_CONNECTED, true));
        Intent usbCheck = started();
        Robolectric.buildService(UpdatesLookupService.class).create().get().onHandleIntent(usbCheck);
        File update = SideloadTestFiles.update(new File(mFolder, "update-300.zip"), 300, null);
        // The file is created and then deleted. Because only the deletion is reported, this delete
        // is the event that has to start ACTION_CHECK_FOR_UPDATES.
        assertTrue(update.delete());
        assertEquals(UpdatesLookupService.ACTION_CHECK_FOR_UPDATES, started().getAction());
    }

    @Test
    public void refusedUpdateIsDeletedWithAnError() throws Exception {
        // A file with version 50 is passed straight to the service as an ACTION_VIEW of its file
        // URI. The service must refuse it, delete it and install nothing.
        File downgrade = SideloadTestFiles.update(new File(mFolder, "update-old.zip"), 50, null);
        mService.onHandleIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(downgrade)));

        assertFalse(downgrade.exists());
        assertTrue(ShadowRecoverySystem.sInstalled.isEmpty());
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // The error has to be the last broadcast sent. The default of -1 makes a missing error
        // code fail the comparison.
        Intent error = sent.get(sent.size() - 1);
        assertEquals("com.amazon.dcp.ota.action.UPDATE_ERROR", error.getAction());
        assertEquals(OTAConstants.UpdateError.UNEXPECTED_UPDATE_ERROR.value(),
                error.getIntExtra("com.amazon.dcp.ota.UPDATE_ERROR_CODE", -1));
    }

    @Test
    public void severalUpdateFilesAreAllDeleted() throws Exception {
        // Two update files, versions 200 and 201, are present when a check runs. Both must be
        // deleted through the media provider, and the state must read FALSE rather than null, so a
        // "no updates" state was really broadcast.
        File one = SideloadTestFiles.update(new File(mFolder, "update-1.zip"), 200, null);
        File two = SideloadTestFiles.update(new File(mFolder, "update-2.zip"), 201, null);
        mService.onHandleIntent(new Intent(UpdatesLookupService.ACTION_CHECK_FOR_UPDATES));

        assertFalse(one.exists() || two.exists());
        assertTrue(mMedia.mDeleted.contains(one.getAbsolutePath()) && mMedia.mDeleted.contains(two.getAbsolutePath()));
        assertEquals(Boolean.FALSE, updatesFound());
    }
}
