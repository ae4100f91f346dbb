package com.amazon.dcp.framework;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.settings.SettingLong;

/**
 * This is a wrapper class for BatteryManager. Provides APIs to check the battery levels and plugged
 * in status.
 */
public class BatteryManagerHelper {
    /**
     * The default battery percentage used to determine the cut off level when a device will be
     * considered to have low battery.
     */
    protected static final int DEFAULT_BATTERY_LEVEL_FOR_UPDATE = 25;

    /**
     * Must stay declared above BATTERY_LEVEL_FOR_UPDATE. Static fields initialize in textual
     * order, and moving it below would leave it null when the cut-off is computed.
     */
    private static final SystemPropertiesWrapper SYSTEM_PROPERTIES = new SystemPropertiesWrapper();

    /**
     * Added on top of the system property. With both defaults the cut-off is 25 + 5 = 30 percent.
     * Both are read once at class initialization, so later changes only apply after the process
     * restarts.
     */
    private static final SettingLong BATTERY_BUFFER = new SettingLong("battery_buffer",
            5L);

    /**
     * The cut-off battery level below which the battery is considered low. It is read from
     * persist.sys.recovery.batt_level (25% by default) and increased by the battery_buffer
     * setting.
     */
    private static final int BATTERY_LEVEL_FOR_UPDATE =
                             SYSTEM_PROPERTIES.getInt("persist.sys.recovery.batt_level",
                             DEFAULT_BATTERY_LEVEL_FOR_UPDATE)
                             + (int) BATTERY_BUFFER.getValue();

    private static final String TAG = BatteryManagerHelper.class.getName();

    private Context mContext;

    /**
     * Leaves mContext null, so only getBatteryLevelForUpdate can be used on an instance built this
     * way.
     */
    public BatteryManagerHelper() {
        super();
    }

    @Inject
    public BatteryManagerHelper(final Context context) {
        super();
        mContext = context;
    }

    /**
     * Checks if the battery level is below the cut-off level.
     * @return true if the battery percentage is below the cut-off level, false otherwise.
     */
    public boolean isBatteryLow() {
        boolean batteryLow = false;

        int currentLevel = getBatteryPercentage();

        // The comparison is strict: with a cut-off of 30, a reading of exactly 30 percent is not
        // low.
        batteryLow = (currentLevel < BATTERY_LEVEL_FOR_UPDATE);

        return batteryLow;
    }

    public int getBatteryLevelForUpdate() {
        return BATTERY_LEVEL_FOR_UPDATE;
    }

    /**
     * This is an API to get the battery percentage currently available in the device.
     * @return The battery percentage, if the value cannot be found 100 will be returned
     * (not sufficient to trigger a battery low condition).
     */
    public int getBatteryPercentage() {
        int batterPercent = 0;
        Intent batteryStatus = getBatteryStatus();
        // Reporting 100 on failure means an unreadable battery state never counts as low.
        if (batteryStatus == null) {
            Log.e(TAG, "Failed to retrieve battery percentage");
            batterPercent = 100;
        } else {
            // A missing level reads as 0 and therefore counts as low. A missing scale defaults to
            // 1, so the division never divides by zero.
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
            // Integer division truncates. For example, level 57 on scale 200 gives 5700 / 200 =
            // 28, not 28.5.
            batterPercent = level * 100 / scale;
            Log.v(TAG, "BatteryLevel :" + String.valueOf(level)
                       + " BatteryScale :" + String.valueOf(scale)
                       + " BatteryPercent :" + String.valueOf(batterPercent));

        }
        return batterPercent;
    }

    /**
     * This is an API to get the battery charging status of the device.
     * @return boolean value indicating whether the device is currently charging
     */
    public boolean isBatteryCharging() {
        Intent batteryStatus = getBatteryStatus();
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        // Only the charging status counts. A full battery on the charger, or an unknown status,
        // returns false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    /**
     * This API will be used to check if the device is connected to the power source or battery
     * @return true if the device is connected to the battery charger / external power source. False
     *         otherwise.
     */
    public boolean isPluggedIn() {
        // Return 0 if device is not plugged in.
        Intent batteryStatusIntent = getBatteryStatus();
        int plugged = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

        // Any nonzero plug type counts as plugged in, whatever the power source.
        return (plugged != 0);
    }

    /**
     * Reads the last sticky battery broadcast without keeping a receiver registered, so nothing
     * needs unregistering. The result can be null.
     */
    public Intent getBatteryStatus() {
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Using a null receiver will just allow us to examine our current state.
        Intent batteryStatusIntent = mContext.registerReceiver(null, batteryFilter);
        return batteryStatusIntent;
    }
}
