/*
 * Tests InstallManifestParser on a fixed two-item install manifest: an app with installOrder 2 and
 * an OS item with installOrder 1. The parser maps each fileName through a Bundle of file URIs and
 * adds the manifest to PendingUpdatesDb under the given key. One test parses twice and reads the
 * result back through both databases. The other leaves a file out of the bundle and expects
 * OTAFailure.InstallManifestUpdateFileNotFound with nothing stored.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class InstallManifestParserTest {
    /**
     * The OS item sets forceInstall to false; the app item leaves it out, and the first test shows
     * it reads back as true.
     */
    private static final String MANIFEST = "{\"installItems\":[{\"installOrder\":2,\"packageName\":\"com.example.app\","
            + "\"packageVersionName\":\"3.1\",\"packageVersionCode\":31,\"fileName\":\"app.apk\",\"installType\":\"Application\"},"
            + "{\"installOrder\":1,\"packageName\":\"os\",\"packageVersionName\":\"5.0\",\"packageVersionCode\":500,"
            + "\"fileName\":\"update.zip\",\"installType\":\"os\",\"forceInstall\":false}]}";
    private final Application app = RuntimeEnvironment.getApplication();

    private UpdateManifest parse(String key, Bundle files) throws Exception {
        // Every call parses the same MANIFEST text; only the key and the file bundle vary.
        return new InstallManifestParser(key, new ByteArrayInputStream(MANIFEST.getBytes("UTF-8")), files,
                new PendingUpdatesDb(app)).addUpdates();
    }

    @Test
    public void installManifestIsStoredOnceAndReadBack() throws Exception {
        Bundle files = new Bundle();
        files.putString("app.apk", "file:///sdcard/updates/app.apk");
        files.putString("update.zip", "file:///sdcard/updates/update.zip");

        parse("local-1", files);
        // A second parse with the same key stores nothing and returns null.
        assertNull(parse("local-1", files));

        UpdateManifest stored = new PendingUpdatesDb(app).getManifest("local-1");
        assertEquals(2, stored.getUpdates().size());
        // Index 0 is the OS item although it comes second in the JSON, so updates come back in
        // installOrder.
        Update os = stored.getUpdates().get(0);
        assertEquals(UpdateType.OS, os.getUpdateType());
        assertEquals(500, os.getPackageVersionCode());
        assertEquals(UpdateState.Pending, os.getState());
        LegacyUpdateManifest legacy = new LegacyPendingUpdatesDb(app).getNonCompletedManifest("local-1");
        // Index 1 is the app, whose remote URI is the bundle value for app.apk.
        assertEquals("file:///sdcard/updates/app.apk", legacy.getUpdates().get(1).getRemoteURI().toString());
        assertEquals(false, legacy.getSystemUpdate().shouldForceInstall());
        assertEquals(true, legacy.getUpdates().get(1).shouldForceInstall());
    }

    @Test
    public void updateFileMissingFromTheFolderIsRefused() throws Exception {
        Bundle files = new Bundle();
        files.putString("app.apk", "file:///sdcard/updates/app.apk");
        try {
            // update.zip has no entry in the bundle, so parsing must throw.
            parse("local-2", files);
            fail();
        } catch (OTAException e) {
            assertEquals(OTAFailure.InstallManifestUpdateFileNotFound, e.getFailure());
        }
        // Nothing is kept from the failed parse, not even the app item whose file was found.
        assertEquals(0, new PendingUpdatesDb(app).getManifests().size());
    }
}
