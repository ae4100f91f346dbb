/*
 * Picks the pending OS update with the highest package version code among non-completed manifests
 * and drives the user-facing WAN flow around it: launching the size-limit dialog, recording the
 * user's WAN decision, and choosing which network notification to show. Each public handler first
 * asks SystemUpdateHelper for that latest update and does nothing when there is none. Recording a
 * decision updates the update's flags, syncs the pending-updates database, may tell the download
 * manager to stop prompting for that download, and then starts a manifest download through a new
 * task. Factory holds the shared collaborators so a handler can be built for any given database.
 */
package com.amazon.dcp.ota;

import android.app.Application;
import android.content.Intent;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.com.google.inject.Inject;

import java.util.List;

/**
 * Encapsulates the OS UI behaviors - dialogs and notifications.
 */
public class OSUpdateUIHandler {

    private final Application mContext;

    private final DownloadManifestNowTask.Factory mDownloadManifestNowTaskFactory;

    private final IAmazonDownloadManager mDownloadManager;

    private final OTASystemNotifications mOTASystemNotifications;

    private final SystemUpdateHelper mSystemUpdateHelper;

    private final LegacyPendingUpdatesDb mUpdatesDb;

    public OSUpdateUIHandler(final Application context,
                             final DownloadManifestNowTask.Factory downloadManifestNowTaskFactory,
                             final IAmazonDownloadManager downloadManager,
                             final OTASystemNotifications systemNotifications,
                             final SystemUpdateHelper systemUpdateHelper,
                             final LegacyPendingUpdatesDb updatesDb) {
        super();
        mContext = context;
        mDownloadManifestNowTaskFactory = downloadManifestNowTaskFactory;
        mDownloadManager = downloadManager;
        mOTASystemNotifications = systemNotifications;
        mSystemUpdateHelper = systemUpdateHelper;
        mUpdatesDb = updatesDb;
    }

    /**
     * The decision is marked as made even when the user declined, which stops
     * handleTriggerWANDecision from showing the dialog again for this update; an intent with no
     * approval value counts as declined because of the false default.
     */
    public void handleUserMadeWANDecision(final WanDecisionIntent intent) {
        final LegacyUpdate systemUpdate = mSystemUpdateHelper.getLatestSystemUpdate(mUpdatesDb);
        if (systemUpdate != null) {
        systemUpdate.setUserMadeWANDecision(true);

        final boolean userApprovedWan = intent.didUserApproveWan(false);

        systemUpdate.setUserApprovedWan(userApprovedWan);

        // The sync runs after both flags are set on the update and before the download is started.
        mUpdatesDb.syncWithDatabase();

        // If the current pending download has been approved and has a valid downloadID, tell
        // the Downloads Manager not to prompt again.
        final long downloadID = systemUpdate.getDownloadID();
        // A download ID of -1 means no download exists, so only IDs from 0 upward are passed on;
        // for example, ID 0 with approval disables the prompt, while -1 is skipped.
        if (userApprovedWan && downloadID > -1) {
            mDownloadManager.disableNetworkPrompt(new long[]{downloadID});
        }

        // Begin download after a User WAN Decision
        startDownload(systemUpdate.getParent().getIdentifier());
        }
    }

    /**
     * Starts downloading the manifest with the given identifier.
     *
     * @param manifestID identifier of the manifest to download
     */
    void startDownload(final String manifestID) {
        // A new task is created on every call, and execute receives the manifest identifier.
        mDownloadManifestNowTaskFactory.create().execute(manifestID);
    }

    /**
     * The dialog is shown only when the latest update is flagged for WAN and no decision has been
     * recorded yet; in every other case, nothing happens.
     */
    public void handleTriggerWANDecision() {
        LegacyUpdate systemUpdate = mSystemUpdateHelper.getLatestSystemUpdate(mUpdatesDb);
        if (systemUpdate != null && systemUpdate.getNetworkType() == NetworkType.WAN
                && !systemUpdate.getUserMadeWANDecision()) {
            showSizeLimitDialog(systemUpdate);
        }
    }

    private void showSizeLimitDialog(final LegacyUpdate pendingUpdate) {
        // The intent carries the download ID and file size for the dialog. FLAG_ACTIVITY_NEW_TASK
        // is needed because startActivity is called on an Application context rather than an
        // Activity.
        final WanDecisionIntent intent = new WanDecisionIntent("com.amazon.dcp.ota.action.SHOW_SIZE_LIMIT_DIALOG");
        intent.setDownloadIdentifier(pendingUpdate.getDownloadID());
        intent.setFileSize(pendingUpdate.getFileSize());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Shows an appropriate network notification if there is a non-completed download in the
     * {@link LegacyPendingUpdatesDb}.
     *
     * @param intent The {@link WanDecisionIntent} carrying the download identifier.
     */
    public void handleNetworkNotification(final WanDecisionIntent intent) {
        // A missing identifier reads as -1, and then no notification is shown at all.
        final long downloadID = intent.getDownloadIdentifier(-1L);
        if (downloadID != -1L) {
            final LegacyUpdate pendingUpdate = mSystemUpdateHelper.getLatestSystemUpdate(mUpdatesDb);
            if (pendingUpdate != null) {
                // If the user already made a WAN decision, we shouldn't display the usual
                // "Connection lost" notification.
                if (pendingUpdate.getUserMadeWANDecision()) {
                    // The paused notification carries the short package version, whereas the
                    // connection-lost notification below carries the download ID.
                    mOTASystemNotifications.showOSUpdatePaused(mContext, pendingUpdate.getShortPackageVersion());
                } else {
                    mOTASystemNotifications.showConnectionLost(mContext, downloadID);
                }
            }
        }
    }

    /**
     * Holds every collaborator except the database; each create call builds a separate handler
     * bound to the database it is given.
     */
    public static class Factory {
        private final Application mApplicationContext;

        private final DownloadManifestNowTask.Factory mDownloadManifestNowTaskFactory;

        private final IAmazonDownloadManager mDownloadManager;

        private final OTASystemNotifications mOTASystemNotifications;

        private final SystemUpdateHelper mSystemUpdateHelper;

        @Inject
        public Factory(final Application applicationContext,
                final DownloadManifestNowTask.Factory downloadManifestNowTaskFactory,
                final IAmazonDownloadManager downloadManager,
                final OTASystemNotifications systemNotifications,
                final SystemUpdateHelper systemUpdateHelper) {
            super();
            mApplicationContext = applicationContext;
            mDownloadManifestNowTaskFactory = downloadManifestNowTaskFactory;
            mDownloadManager = downloadManager;
            mOTASystemNotifications = systemNotifications;
            mSystemUpdateHelper = systemUpdateHelper;
        }

        public OSUpdateUIHandler create(final LegacyPendingUpdatesDb db) {
            return new OSUpdateUIHandler(
                mApplicationContext,
                mDownloadManifestNowTaskFactory,
                mDownloadManager,
                mOTASystemNotifications,
                mSystemUpdateHelper,
                db);
        }
    }

    public static class SystemUpdateHelper {

        /**
         * Manifests without a system update are skipped, and a later update replaces the current
         * pick only on a strictly greater version code, so ties keep the earlier one. For codes 5,
         * 7, 7 the first 7 wins; an empty list returns null.
         */
        public LegacyUpdate getLatestSystemUpdate(final LegacyPendingUpdatesDb updatesDb) {
            LegacyUpdate latestSystemUpdate = null;

            // Fetch the latest pending OS update from the non-completed manifests.
            final List<LegacyUpdateManifest> manifestList = updatesDb.getNonCompletedManifests();
            for (LegacyUpdateManifest manifest : manifestList) {
                final LegacyUpdate system = manifest.getSystemUpdate();
                if (system != null &&
                    (latestSystemUpdate == null || system.getPackageVersionCode() > latestSystemUpdate.getPackageVersionCode())) {
                    latestSystemUpdate = system;
                }
            }
            return latestSystemUpdate;
        }
    }
}
