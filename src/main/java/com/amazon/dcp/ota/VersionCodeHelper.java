package com.amazon.dcp.ota;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.DeviceInfo;

/**
 * Helps resolve version codes for the {@link LegacyUpdate}
 */
public class VersionCodeHelper {

    private final static String TAG = VersionCodeHelper.class.getName();

    /**
     * This is used to indicate that the app is not installed on the device.
     */
    public final static int NOT_INSTALLED = -1;

    private static final int NO_FLAGS = 0;

    private final PackageManager mPackageManager;

    private final DeviceInfo mDeviceInfo;

    /**
     * Constructs the VersionCodeHelper
     * @param packageManager the packageManager
     * @param deviceInfo the deviceInfo
     */
    @Inject
    public VersionCodeHelper(final PackageManager packageManager, final DeviceInfo deviceInfo) {
        this.mPackageManager = packageManager;
        this.mDeviceInfo = deviceInfo;
    }

    /**
     * Gets the version code of the installed update. If the app is not installed on the device,
     * then functions returns VersionCodeHelper.NOT_INSTALLED.
     * @param update the {@link LegacyUpdate} to check
     * @return the version code of the {@link LegacyUpdate} supplied, if it is installed on the device
     */
    public int getInstalledVersionCode(final LegacyUpdate update) {
        // Starts as NOT_INSTALLED (-1), so every path that finds no version returns it: a missing
        // package and an unsupported update type alike.
        int versionCode = NOT_INSTALLED;

        if (update.getUpdateType() == UpdateType.App) {
            try {
                // No flags are needed because versionCode is filled in for the basic package info.
                final PackageInfo info = mPackageManager.getPackageInfo(
                        update.getPackageName(), NO_FLAGS);
                versionCode = info.versionCode;
            } catch (final PackageManager.NameNotFoundException e) {
                // Intentionally leaves versionCode as NOT_INSTALLED.
            }
        } else if (update.getUpdateType() == UpdateType.OS) {
            // For OS updates the device build number serves as the installed version code.
            versionCode = mDeviceInfo.getBuildNumber();
        } else {
            // Other types only log and return NOT_INSTALLED; they do not throw.
            Log.e(TAG, "Unexpected update type!");
        }

        return versionCode;
    }
}
