package com.amazon.dcp.ota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Shared steps of the OTA tests. */
final class OtaTestSupport {
    private OtaTestSupport() {
    }

    /** An install manifest with one update of the given type. */
    static String manifest(String type, String packageName, int versionCode, String url) {
        return "{\"installItems\":[{\"installOrder\":1,\"packageName\":\"" + packageName + "\",\"packageVersionName\":\""
                + versionCode + ".0\",\"packageVersionCode\":" + versionCode + ",\"installType\":\"" + type
                + "\",\"url\":\"" + url + "\",\"forceInstall\":true}]}";
    }

    /** Stores the manifest as the messaging handler does and reads it back. */
    static LegacyUpdateManifest store(Application app, String id, String manifestText) throws Exception {
        new OTAManifestImporter(app).importOTAManifest(id, manifestText);
        return new LegacyPendingUpdatesDb(app).getNonCompletedManifest(id);
    }

    /** The update marked downloaded, its file known to the device's download service. */
    static void markDownloaded(LegacyUpdate update, DeviceDownloadService downloads, File file) {
        long id = downloads.addDownloaded(file);
        update.setLocalURI(Uri.parse("content://downloads/my_downloads/" + id));
        update.changeState(UpdateState.Downloaded);
    }

    static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs, on this thread, each OTAService request started so far (and those they start). */
    static void runStartedOTAServiceRequests(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (OTAService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(OTAService.class, intent).create().get().protectedOnHandleIntent(intent);
            }
        }
    }
}
