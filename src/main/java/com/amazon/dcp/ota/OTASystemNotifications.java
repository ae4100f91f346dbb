/*
 * Posts and cancels OTA status bar notifications on one low-importance channel. Each kind has a
 * fixed id, so a new post replaces the earlier notice of the same kind. The show helper creates
 * the channel on every post, which does not duplicate an existing channel, then builds and posts
 * the notification. Instance methods use the injected context unless one is passed; the static
 * ones take the caller's context.
 */
package com.amazon.dcp.ota;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.R;
import com.amazon.dcp.ota.enterprise.EnterpriseFeatureStatus;

/** The OTA notifications in the status bar; each kind has its own id. */
public class OTASystemNotifications {
    /**
     * These are the notification ids. Two posts with the same id replace each other, so at most
     * one notice per id is shown.
     */
    static final int DOWNLOAD_PROGRESS = 1, OS_UPDATE_PAUSED = 2, CONNECTION_LOST = 3, OS_UPDATE_SUCCESS = 5,
            INSTALL = 6, ENTERPRISE = 8;
    private static final String CHANNEL = "ota";
    private final Context mContext;

    @Inject
    public OTASystemNotifications(Context context) {
        mContext = context;
    }

    private static void show(Context context, int id, int icon, CharSequence title, CharSequence text, boolean ongoing) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels and the Builder(context, channel) constructor both need API level 26 or higher.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                context.getString(R.string.ota_notification_channel), NotificationManager.IMPORTANCE_LOW));
        manager.notify(id, new Notification.Builder(context, CHANNEL).setSmallIcon(icon).setContentTitle(title)
                .setContentText(text).setOngoing(ongoing).build());
    }

    public static void dismissNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public void dismissNotification(int id) {
        dismissNotification(mContext, id);
    }

    /**
     * A final state removes the progress notice. Any other state posts it as ongoing, with the
     * state's enum name as its text.
     */
    public void showUpdateDownloadInProgress(OTAController.UpdateStatusListener.Status status) {
        if (status.getState().isFinal()) {
            dismissNotification(DOWNLOAD_PROGRESS);
        } else {
            show(mContext, DOWNLOAD_PROGRESS, android.R.drawable.stat_sys_download,
                    mContext.getString(R.string.ota_download_in_progress), status.getState().name(), true);
        }
    }

    public void showEnterpriseFeatureNotificationForDownload(EnterpriseFeatureStatus status) {
        // Both enterprise methods use the ENTERPRISE id, so a sideload notice replaces a download
        // notice and the other way round.
        show(mContext, ENTERPRISE, android.R.drawable.stat_sys_warning,
                mContext.getString(R.string.ota_enterprise_title), mContext.getString(R.string.ota_enterprise_download, status), false);
    }

    public void showEnterpriseFeatureNotificationForSideload(EnterpriseFeatureStatus status) {
        show(mContext, ENTERPRISE, android.R.drawable.stat_sys_warning,
                mContext.getString(R.string.ota_enterprise_title), mContext.getString(R.string.ota_enterprise_sideload, status), false);
    }

    public void showOSUpdatePaused(Context context, String version) {
        show(context, OS_UPDATE_PAUSED, android.R.drawable.stat_sys_download_done,
                context.getString(R.string.ota_os_update_paused), version, false);
    }

    public void showConnectionLost(Context context, long downloadId) {
        // Only a title is shown; the text is null.
        show(context, CONNECTION_LOST, android.R.drawable.stat_sys_warning,
                context.getString(R.string.ota_connection_lost), null, false);
    }

    /**
     * Static, so callers without an instance can post it; the version string is the notification
     * text.
     */
    public static void showOSUpdateSuccessNotification(Context context, String version) {
        show(context, OS_UPDATE_SUCCESS, android.R.drawable.stat_sys_download_done,
                context.getString(R.string.ota_os_update_success), version, false);
    }

    public static void showOSUpdateReadyToBeInstalled(Context context) {
        show(context, INSTALL, android.R.drawable.stat_sys_download_done,
                context.getString(R.string.ota_os_update_ready), null, false);
    }
}
