/*
 * Installs an OS update by handing the downloaded package to the recovery system, after checking
 * the battery and recording in private shared preferences that an OTA install (not a sideload) was
 * started. After the reboot, checkInstallSuccess compares the running build with the update's
 * version code. The static setters write to the same preferences file, so other code can record
 * the install type and whether a full OS update is required.
 */
package com.amazon.dcp.ota;

import android.content.Context;

import com.amazon.dcp.framework.DCPGuiceHelper;
import com.amazon.dcp.framework.DeviceInfo;

import java.io.IOException;

/** Installs an OS update through recovery; the device reboots and the result is checked at boot. */
public class OSUpdateInstaller extends UpdateInstaller {
    public static final String SHARED_PREFS = "com.amazon.dcp.ota.OSUpdateInstaller";

    OSUpdateInstaller(Context context, LegacyUpdate update) {
        super(context, update);
    }

    /**
     * The type is stored by its enum name under "osUpdateType". commit() writes synchronously, so
     * the value is on disk before the reboot that doInstall leads to.
     */
    public static void setOsUpdateType(Context context, OSType type) {
        context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().putString("osUpdateType", type.name())
                .commit();
    }

    public static void setOsFullUpdateRequired(Context context, boolean required) {
        context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("osFullUpdateRequired", required).commit();
    }

    @Override
    public void doInstall() throws OTAException, OTALowBatteryException, InterruptedException {
        // The low-battery check comes before any write, so the stored type only changes when an
        // install is really attempted.
        if (mBatteryManagerHelper.isBatteryLow()) {
            throw new OTALowBatteryException();
        }
        // This is written before installPackage because the device reboots through recovery, and
        // code after that call may never run.
        setOsUpdateType(mContext, OSType.OS_TYPE_OTA);
        try {
            mRecoverySystemWrapper.installPackage(localFile().getAbsolutePath());
        } catch (IOException e) {
            // An IOException while preparing recovery becomes InstallProcessUpdatesFailure, and
            // the cause is kept.
            throw new OTAException(OTAFailure.InstallProcessUpdatesFailure, e);
        }
    }

    /** Succeeds when the device now runs the update's build number. */
    @Override
    public void checkInstallSuccess() throws OTAException {
        int build = DCPGuiceHelper.getInstance(mContext, DeviceInfo.class).getBuildNumber();
        // The build must match exactly. For an update with version code 500, a device build of 499
        // or 501 both fail, and the message carries the actual build.
        if (build != mUpdate.getPackageVersionCode()) {
            throw new OTAException(OTAFailure.InstallCheckOSUpdateStatusFailure, "Device build " + build);
        }
    }
}
