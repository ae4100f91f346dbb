package com.amazon.dcp.ota;

import android.app.ActivityManager;

import com.amazon.com.google.inject.Inject;

import java.util.Arrays;
import java.util.List;

public class AppImportanceThreshold {

    private static final String TAG = AppImportanceThreshold.class.getName();

    /**
     * Processes with an importance value below this are considered too important to interrupt.
     */
    private static final int IMPORTANCE_THRESHOLD = 400;

    private final ActivityManager mActivityManager;

    @Inject
    public AppImportanceThreshold(ActivityManager activityManager) {
        this.mActivityManager = activityManager;
    }

    /**
     * If the application managing the specified package currently has an important process
     * running, we will return true (to avoid installing updates).
     */
    public boolean isAppTooImportantToInstall(String packageName) {
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = mActivityManager.getRunningAppProcesses();
        if (runningProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            boolean containsTargetPackage = Arrays.asList(processInfo.pkgList).contains(packageName);
            if (containsTargetPackage) {
                if (processInfo.importance < IMPORTANCE_THRESHOLD) {
                    return true;
                }
            }
        }
        return false;
    }
}
