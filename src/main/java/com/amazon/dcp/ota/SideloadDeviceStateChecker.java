package com.amazon.dcp.ota;

import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.BatteryManagerHelper;

/**
 * Determines if the device is in a valid state for sideload
 */
public class SideloadDeviceStateChecker {

    private static final String TAG = SideloadDeviceStateChecker.class.getName();

    private final BatteryManagerHelper mBatteryManagerHelper;
    private final OTADiskSpaceHelper mOTADiskSpaceHelper;

    @Inject
    public SideloadDeviceStateChecker(
            final BatteryManagerHelper batteryManagerHelper,
            final OTADiskSpaceHelper otaDiskSpaceHelper) {
        mBatteryManagerHelper = batteryManagerHelper;
        mOTADiskSpaceHelper = otaDiskSpaceHelper;
    }

    /**
     * Check different criteria to ensure that the device is in a state that's
     * suitable for sideloading.
     * 
     * @throws OTASideloadException
     *             if the device cannot sideload for some reason.
     */
    public void check() throws OTASideloadException {
        // Battery is checked before disk space, so a device failing both reports low battery.
        verifyBatteryLevel();
        verifyDeviceHasSufficientDiskSpace();
    }

    /**
     * Throws when the battery is low. The threshold is decided by BatteryManagerHelper.
     */
    private void verifyBatteryLevel() throws OTASideloadExceptionLowBatt {
        if (mBatteryManagerHelper.isBatteryLow()) {
            Log.e(TAG, "Battery is too low");
            throw new OTASideloadExceptionLowBatt();
        }
    }

    private void verifyDeviceHasSufficientDiskSpace() throws OTASideloadExceptionNotEnoughDiskSpace {
        // Throws when there is not room for an OS update. The required amount is decided by
        // OTADiskSpaceHelper.
        if (!mOTADiskSpaceHelper.hasSufficientSpaceForOSUpdate()) {
            Log.e(TAG, "Not enough free space available");
            throw new OTASideloadExceptionNotEnoughDiskSpace();
        }
    }
}
