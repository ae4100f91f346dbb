/*
 * Dispatches each request by its action, one at a time on the AmazonIntentService worker.
 * Boot-time work registers the sideload callbacks, runs OTAProcessor's boot work and then
 * processes every non-completed manifest. Process-updates runs the same loop, optionally for one
 * manifest identifier. Install-now asks OTAInstaller to install each non-completed manifest, and
 * reset cancels downloads and deletes manifest rows. An InterruptedException from processing ends
 * the request with a log line instead of propagating.
 */
package com.amazon.dcp.ota;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.dcp.framework.AmazonIntentService;
import com.amazon.dcp.framework.DCPGuiceHelper;
import com.amazon.dcp.framework.DownloadManagerWrapper;
import com.amazon.dcp.provider.PendingUpdatesContract.UpdateManifests;

/**
 * Runs the OTA work, one request at a time: boot-time work, processing (download and install) of the pending
 * manifests, install now, reset, and the inventory upload.
 */
public class OTAService extends AmazonIntentService {
    private static final String TAG = OTAService.class.getName();
    public static final String ACTION_BOOT_TIME_WORK = "com.amazon.dcp.ota.action.BOOT_TIME_WORK";
    public static final String ACTION_PROCESS_UPDATES = "com.amazon.dcp.ota.action.PROCESS_UPDATES";
    public static final String ACTION_INSTALL_NOW = "com.amazon.dcp.ota.action.INSTALL_NOW";
    public static final String ACTION_RESET = "com.amazon.dcp.ota.action.RESET";
    public static final String ACTION_UPLOAD_INVENTORY = "com.amazon.dcp.ota.action.UPLOAD_INVENTORY";
    /** Optional: process only the manifest with this identifier. */
    public static final String EXTRA_MANIFEST_ID = "com.amazon.dcp.ota.EXTRA_MANIFEST_ID";

    public OTAService() {
        super(TAG);
    }

    @Override
    protected void protectedOnHandleIntent(Intent intent) {
        // A null intent gives a null action, which reaches the unknown-action branch and is only
        // logged.
        String action = intent == null ? null : intent.getAction();
        Log.i(TAG, "Handling " + action);
        try {
            if (ACTION_BOOT_TIME_WORK.equals(action)) {
                SideloadInstallCallback.watch(this);
                new OTAProcessor(this).doBootTimeWork(new LegacyPendingUpdatesDb(this));
                // A null identifier means no filter, so boot work is followed by processing of
                // every non-completed manifest.
                processUpdates(null);
            } else if (ACTION_PROCESS_UPDATES.equals(action)) {
                processUpdates(intent.getStringExtra(EXTRA_MANIFEST_ID));
            } else if (ACTION_INSTALL_NOW.equals(action)) {
                OTAInstaller installer = DCPGuiceHelper.getInstance(this, OTAInstaller.class);
                for (LegacyUpdateManifest manifest : new LegacyPendingUpdatesDb(this).getNonCompletedManifests()) {
                    Log.i(TAG, "Install now of " + manifest.getIdentifier() + ": " + installer.installManifestNow(manifest));
                }
            } else if (ACTION_RESET.equals(action)) {
                reset();
            } else if (ACTION_UPLOAD_INVENTORY.equals(action)) {
                // The force flag defaults to false, so without the extra an upload happens only
                // when the inventory changed.
                uploadInventory(this, intent.getBooleanExtra("com.amazon.dcp.ota.EXTRA_FORCE_UPLOAD", false));
            } else {
                Log.w(TAG, "Unknown action " + action);
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "OTA work stopped; it is retried on the next request");
        }
    }

    /**
     * Reads the non-completed manifests once and processes them in the list's order. With an
     * identifier, only manifests whose identifier equals it are processed: given "abc", every
     * manifest not named "abc" is skipped, and an unknown identifier processes nothing.
     */
    private void processUpdates(String manifestIdentifier) throws InterruptedException {
        OTAProcessor processor = new OTAProcessor(this);
        for (LegacyUpdateManifest manifest : new LegacyPendingUpdatesDb(this).getNonCompletedManifests()) {
            if (manifestIdentifier == null || manifestIdentifier.equals(manifest.getIdentifier())) {
                processor.processReadyUpdates(manifest);
            }
        }
    }

    /** Stops the downloads of the pending manifests and forgets those manifests. */
    private void reset() {
        DownloadManagerWrapper downloads = DCPGuiceHelper.getInstance(this, DownloadManagerWrapper.class);
        for (LegacyUpdateManifest manifest : new LegacyPendingUpdatesDb(this).getNonCompletedManifests()) {
            for (long id : manifest.getDownloadIDs()) {
                // Only non-negative download ids are removed from the download manager; negative
                // values are passed over.
                if (id >= 0) {
                    downloads.remove(id);
                }
            }
            // The delete matches on the identifier, so every manifest row sharing that identifier
            // is removed, not only this one.
            getContentResolver().delete(UpdateManifests.CONTENT_URI, UpdateManifests.MANIFEST_IDENTIFIER + " = ?",
                    new String[] { manifest.getIdentifier() });
        }
    }

    /** Queues the inventory message when it changed since the last upload (or when forced). */
    static void uploadInventory(final Context context, boolean force) {
        final InventoryBuilder builder = new InventoryBuilder(context);
        InventoryUpload upload = new InventoryUpload(context, builder.getInventoryUploadString());
        if (force || upload.isUploadRequired(builder.getInventoryHex())) {
            upload.uploadInventory(new InventoryUpload.Listener() {
                @Override
                public void success() {
                    new InventoryStore(context).storeInventoryId(builder.getInventoryHex());
                }

                @Override
                public void failure() {
                }
            });
        }
    }
}
