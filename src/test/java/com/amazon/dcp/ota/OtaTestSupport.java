package com.amazon.dcp.ota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.amazon.android.app.IAmazonDownloadManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/** Shared steps of the OTA tests. */
final class OtaTestSupport {
    private OtaTestSupport() {
    }

    /** The device's active network, connected, of the given ConnectivityManager type (the host's is mobile). */
    static void network(Application app, int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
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

    /** The app package com.example.app, version 2, that the build makes. */
    static File exampleApp() throws Exception {
        return new File(OtaTestSupport.class.getResource("/example-app.apk").toURI());
    }

    /** The update marked downloaded, its file downloaded (from its file URI) by the device's download service. */
    static void markDownloaded(Application app, LegacyUpdate update, File file) {
        IAmazonDownloadManager downloads = (IAmazonDownloadManager) app.getSystemService("amazon_download");
        long id = downloads.enqueue(downloads.createRequest(Uri.fromFile(file)));
        update.setLocalURI(Uri.parse("content://downloads/my_downloads/" + id));
        update.changeState(UpdateState.Downloaded);
    }

    /** Runs each OTAService request started so far (and those they start), each on a worker as in the service. */
    static void runStartedOTAServiceRequests(Application app) throws InterruptedException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && OTAService.class.getName().equals(intent.getComponent().getClassName())) {
                serveUntilEnd(startWorker(intent));
            }
        }
    }

    /** Starts the OTAService request on a worker thread. */
    static Thread startWorker(Intent intent) {
        OTAService service = Robolectric.buildService(OTAService.class, intent).create().get();
        Thread worker = new Thread(() -> service.protectedOnHandleIntent(intent));
        worker.start();
        return worker;
    }

    /** Serves the main looper (the broadcasts and observers the worker waits for) until the worker ends. */
    static void serveUntilEnd(Thread worker) throws InterruptedException {
        for (int i = 0; i < 3000 && worker.isAlive(); i++) {
            ShadowLooper.idleMainLooper();
            worker.join(20);
        }
        ShadowLooper.idleMainLooper();
        if (worker.isAlive()) {
            throw new AssertionError("the OTA worker did not end");
        }
    }
}
