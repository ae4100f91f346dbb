/*
 * Runs an AsyncTask that opens an OTAController on the application context, asks it to download
 * each given manifest identifier in turn, then closes it. The Factory builds a fresh task for each
 * use, because an AsyncTask can execute only once.
 */
package com.amazon.dcp.ota;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.com.google.inject.Inject;

/**
 * Uses a new OTAController to download app manifests outside of normal maintenance windows.
 */
public class DownloadManifestNowTask extends AsyncTask<String, Void, Void> {

    private static final String TAG = DownloadManifestNowTask.class.getName();
    private final Context mContext;

    @Inject
    public DownloadManifestNowTask(Application applicationContext) {
        this.mContext = applicationContext;
    }

    @Override
    protected Void doInBackground(String... manifestIdentifiers) {
        // Callers must pass at least one identifier; an empty argument array throws before any
        // controller is created.
        if (manifestIdentifiers.length == 0) {
            throw new IllegalArgumentException(
                    "Must execute DownloadManifestNowTask with at least one manifest identifier");
        }
        try {
            OTAController controller = new OTAController(mContext);
            try {
                for(String manifestIdentifier : manifestIdentifiers) {
                    controller.downloadManifestNow(manifestIdentifier);
                }
            } finally {
                controller.close();
            }
        } catch (OTAUnavailableException e) {
            // OTAUnavailableException from building the controller or from any download is only
            // logged, and the task still returns null.
            Log.e(TAG, "", e);
        }
        return null;
    }

    /**
     * Factory for creating a {@link DownloadManifestNowTask}.
     */
    public static class Factory {
        private final Application mApplicationContext;

        @Inject
        public Factory(Application applicationContext) {
            this.mApplicationContext = applicationContext;
        }

        /**
         * @return a new {@link DownloadManifestNowTask}
         */
        public DownloadManifestNowTask create() {
            return new DownloadManifestNowTask(mApplicationContext);
        }
    }

}
