package com.amazon.dcp.ota;

import android.app.Application;
import android.content.Intent;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.com.google.inject.Inject;

/**
 * A helper class for the update activities that holds references to common objects.
 */
public class AppUpdateUIHandler {

    /* Android / OTA contextual dependencies */
    private final Application mContext;
    private final DownloadManifestNowTask.Factory mDownloadManifestNowTaskFactory;
    private final IAmazonDownloadManager mDownloadManager;

    private final LegacyPendingUpdatesDb mUpdatesDb;

    public AppUpdateUIHandler(Application context,
                              DownloadManifestNowTask.Factory downloadManifestNowTaskFactory,
                              IAmazonDownloadManager downloadManager,
                              LegacyPendingUpdatesDb updatesDb) {
        super();
        this.mContext = context;
        this.mDownloadManifestNowTaskFactory = downloadManifestNowTaskFactory;
        this.mDownloadManager = downloadManager;
        this.mUpdatesDb = updatesDb;
    }

    /* Execution methods called by activities */

    /*
     * Handles the result of a WAN decision intent.  If the user approved the WAN download, for each
     * app manifest identifier:
     * - records that the user made a WAN decision for not-completed local
     * {@link LegacyUpdate}s
     * - disables the download manager prompt for any {@link LegacyUpdate} in a
     * {@link LegacyUpdateManifest}
     * - fires off a new thread to download apps, but does not wait for it to complete
     *
     * @param intent the intent received from the dialog event
     */
    public void handleUserMadeWANDecision(WanDecisionIntent intent) {
        final String[] appManifestIdentifiers = intent.getAppManifestIdentifiers();

        if (appManifestIdentifiers != null) {
            boolean didUserApproveWan = intent.didUserApproveWan(false);

            if(didUserApproveWan){
                /* Let's iterate through the approved updates and re-initiate the download. */
                for(String manifestIdentifier : appManifestIdentifiers){
                    LegacyUpdateManifest updateManifest = mUpdatesDb.getNonCompletedManifest(manifestIdentifier);

                    for(LegacyUpdate update : updateManifest.getUpdates()) {
                        update.setUserMadeWANDecision(true);
                        /*
                         * Mark this update as approved to allow over-WAN download.
                         * Note: this just sets it on the model, is not persisted
                         */
                        update.setUserApprovedWan(true);
                    }

                    /* Disable download manager prompt for the downloads */
                    long[] downloadIDs = updateManifest.getDownloadIDs();
                    for(long downloadId: downloadIDs){
                        if(downloadId > -1){
                            mDownloadManager.disableNetworkPrompt(new long[]{downloadId});
                        }
                    }
                }

                mUpdatesDb.syncWithDatabase();

                /*
                 * Prompt controller to download the manifests in a new thread
                 */
                mDownloadManifestNowTaskFactory.create().execute(appManifestIdentifiers);
            }
        }

    }

    /**
     * Starts the size limit dialog for the manifests in the given intent.
     *
     * <p>The dialog is not started if appManifestIdentifiers is null or empty.
     */
    public void handleTriggerWANDecision(WanDecisionIntent intent) {
        final String[] appManifestIdentifiers = intent.getAppManifestIdentifiers();

        if (appManifestIdentifiers != null && appManifestIdentifiers.length != 0) {
            WanDecisionIntent startSlDialogIntent = new WanDecisionIntent("com.amazon.dcp.ota.action.SHOW_SIZE_LIMIT_DIALOG");
            startSlDialogIntent.setFileSize(intent.getFileSize(0L));
            startSlDialogIntent.setAppManifestIdentifiers(appManifestIdentifiers);
            startSlDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(startSlDialogIntent);
        }
    }

    /**
     * A factory for creating {@link AppUpdateUIHandler}.
     */
    public static class Factory {
        private final Application mApplicationContext;
        private final DownloadManifestNowTask.Factory mDownloadManifestNowTaskFactory;
        private final IAmazonDownloadManager mDownloadManager;

        @Inject
        public Factory(Application applicationContext,
                       DownloadManifestNowTask.Factory downloadManifestNowTaskFactory,
                       IAmazonDownloadManager downloadManager) {
            this.mApplicationContext = applicationContext;
            this.mDownloadManifestNowTaskFactory = downloadManifestNowTaskFactory;
            this.mDownloadManager = downloadManager;
        }

        public AppUpdateUIHandler create(LegacyPendingUpdatesDb updatesDb) {
            return new AppUpdateUIHandler(mApplicationContext,
                                          mDownloadManifestNowTaskFactory,
                                          mDownloadManager,
                                          updatesDb);
        }
    }
}
