package com.amazon.dcp.framework;

import android.app.NotificationManager;

/**
 * Holds the platform NotificationManager. Served as "dcp_notification" by OTAStatusActivity.
 */
public class NotificationManagerWrapper {
    private final NotificationManager mManager;

    public NotificationManagerWrapper(NotificationManager manager) {
        mManager = manager;
    }
}
