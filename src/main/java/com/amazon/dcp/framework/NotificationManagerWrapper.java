package com.amazon.dcp.framework;

import android.app.NotificationManager;

/**
 * Holds the platform NotificationManager. Served as "dcp_notification" by OTAStatusActivity.
 */
public class NotificationManagerWrapper {
    public NotificationManagerWrapper(NotificationManager manager) {
    }
}
