/*
 * Forwards running-process queries and background-process kills to the platform ActivityManager,
 * fetched once from the context. Callers can be handed this object in place of the system service.
 */
package com.amazon.dcp.framework;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Wraps the platform ActivityManager. Served as "dcp_activity".
 */
public class ActivityManagerWrapper {
    private final ActivityManager mManager;

    public ActivityManagerWrapper(Context context) {
        mManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        return mManager.getRunningAppProcesses();
    }

    public void killBackgroundProcesses(String packageName) {
        mManager.killBackgroundProcesses(packageName);
    }
}
