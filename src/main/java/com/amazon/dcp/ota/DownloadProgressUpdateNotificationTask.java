/*
 * Runs a background task that fetches the active OS update manifests from an injected
 * OTAController and registers itself as their status listener, so each status change refreshes the
 * download-progress notification. The controller is closed in three cases: when a listened update
 * reaches Complete, Failed or Deduped, when no OS manifests are active, or when OTA is
 * unavailable. The Factory builds one OTAController in its constructor and passes that same
 * instance to every task it creates.
 */
package com.amazon.dcp.ota;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.com.google.inject.Inject;

import java.util.List;

/**
 * Provides a background task to register a listener on an OTA controller to push status updates to
 * the notification tray.
 */
public class DownloadProgressUpdateNotificationTask extends AsyncTask<Void, Void, Void>
                                                    implements OTAController.UpdateStatusListener
{

    private static final String TAG = DownloadProgressUpdateNotificationTask.class.getName();

    private OTAController mOtaController;
    private OTASystemNotifications mOtaSystemNotifications;

    @Inject
    public DownloadProgressUpdateNotificationTask(OTAController otaController, OTASystemNotifications otaSystemNotifications) {
        this.mOtaController = otaController;
        this.mOtaSystemNotifications = otaSystemNotifications;
    }

    @Override
    public void onStatusUpdate(OTAController.UpdateStatusListener.Status status) {
        mOtaSystemNotifications.showUpdateDownloadInProgress(status);

        // Any one of these terminal states closes the shared controller, even if other registered
        // manifests are still downloading; all other states keep it open.
        if (status.getState() == UpdateState.Complete
                || status.getState() == UpdateState.Failed
                || status.getState() == UpdateState.Deduped) {
            Log.i(TAG, String.format("Update Status is now %s. " +
                    "Closing OTAController since notifications no longer required", status.getState()));
            mOtaController.close();
        }
    }

    @Override
    protected Void doInBackground(Void ... empty) {
        try {
            List<UpdateManifest> activeManifests = mOtaController.getActiveUpdates(new UpdateType[]{UpdateType.OS});
            for(UpdateManifest activeManifest : activeManifests){
                mOtaController.registerUpdateListener(activeManifest, this);
            }
            // With no manifests registered, no terminal status would ever arrive to close the
            // controller, so it is closed here instead.
            if (activeManifests.isEmpty()) {
                mOtaController.close();
            }
        } catch (OTAUnavailableException e) {
            //Log error and close the controller.
            mOtaController.close();
            Log.e(TAG, "OTA was unavailable. Will not provide notification. \n" + e.getCause());
        }

        return null;
    }

    /**
     * Helper class for constructing the Android-specific objects necessary for this task.
     */
    public static class Factory {
        final OTAController mOtaController;
        final OTASystemNotifications mOtaSystemNotifications;

        @Inject
        public Factory(Context context, OTASystemNotifications otaSystemNotifications) {
            // The controller is created once per Factory, so every task made by the same Factory
            // shares it, even after an earlier task has closed it.
            this.mOtaController = new OTAController(context);
            this.mOtaSystemNotifications = otaSystemNotifications;
        }

        /**
         * @return A new instance of the background task for automatically updating the notification
         *         tray
         */
        public DownloadProgressUpdateNotificationTask create() {
            return new DownloadProgressUpdateNotificationTask(mOtaController,
                                                              mOtaSystemNotifications);
        }
    }


}
