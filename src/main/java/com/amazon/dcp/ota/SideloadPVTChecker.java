/*
 * Blocks sideloads whose build type is not user on devices where ro.boot.prod is exactly 1 and
 * ro.boot.unlocked_kernel is not true. Any other value of ro.boot.prod, or a missing one, only
 * logs.
 */
package com.amazon.dcp.ota;

import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.SystemPropertiesWrapper;

public class SideloadPVTChecker {

    private static final String TAG = SideloadPVTChecker.class.getName();

    static final String RO_BOOT_PROD_KEY = "ro.boot.prod";
    static final String RO_BOOT_UNLOCKED_KERNEL_KEY = "ro.boot.unlocked_kernel";

    private final SystemPropertiesWrapper mSystemPropertiesWrapper;

    @Inject
    public SideloadPVTChecker(final SystemPropertiesWrapper systemPropertiesWrapper) {
        mSystemPropertiesWrapper = systemPropertiesWrapper;
    }

    public void checkPVTGetsUserBuild(final Sideload sideload) throws OTASideloadException {
        //verify that PVT devices do not try to install non-user builds on locked kernels

        final int pvtCheck = mSystemPropertiesWrapper.getInt(RO_BOOT_PROD_KEY, -1);
        if (-1 == pvtCheck) {
            Log.e(TAG, "Unable to determine whether the device is a production device");
        } else if (1 != pvtCheck) {
            Log.d(TAG, "Installing sideload on non-PVT device");
        } else {
            final boolean pvtUnlocked =
                    mSystemPropertiesWrapper.getBoolean(RO_BOOT_UNLOCKED_KERNEL_KEY, false);

            Log.e(TAG, RO_BOOT_UNLOCKED_KERNEL_KEY + " " + pvtUnlocked);

            // The comparison ignores case, so "USER" passes. A null build type does not match and
            // falls through to the unlock check.
            if ("user".equalsIgnoreCase(sideload.getBuildType())) {
                Log.d(TAG, "Installing user build on PVT device");
            } else if (pvtUnlocked) {
                Log.d(TAG, "Installing non-user build on PVT device, since device is unlocked");
            } else {
                Log.e(TAG, "PVT device attempting to install non-user build");
                // This throws the plain OTASideloadException, not the unrecoverable subtype.
                throw new OTASideloadException(OTASideloadException.ErrorType.InvalidFile);
            }
        }
    }
}
