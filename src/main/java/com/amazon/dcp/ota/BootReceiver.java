/*
 * On boot, checks on a background thread for the OTA status database file. If the file is present,
 * it broadcasts an install-success intent to receivers holding the controller permission and
 * deletes the file. Either way, it then disables this receiver so later boots skip it.
 */
package com.amazon.dcp.ota;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.File;

/**
 * Broadcast receiver to handle early boot event
 */
public class BootReceiver extends BroadcastReceiver {

    static final String OTA_DATABASE_NAME = "";

    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.mContext = context;
        // goAsync keeps the broadcast active after onReceive returns, so the background check can
        // finish first.
        final PendingResult pendingResult = goAsync();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final File otaDatabaseFile = getOtaDatabaseFile();
                if (otaDatabaseFile.exists()) {
                    sendUpdateSuccessBroadcast();
                    // The file is deleted only after the broadcast has been sent.
                    otaDatabaseFile.delete();
                }
                disable();
                // Called on every path once the work is done; until then the system treats the
                // broadcast as still running.
                pendingResult.finish();
            }
        });
    }

    File getOtaDatabaseFile() {
        return mContext.getDatabasePath("com.amazon.dcp.ota.otastatusprovider.db");
    }

    void sendUpdateSuccessBroadcast() {
        final Intent intent = new Intent("com.amazon.device.software.ota.INSTALL_SUCCESS");
        mContext.sendBroadcast(intent, "com.amazon.dcp.ota.permission.CONTROLLER");
    }

    void disable() {
        PackageManager pm = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        String class_name = BootReceiver.class.getName();
        ComponentName component = new ComponentName(packageName, class_name);
        // DONT_KILL_APP keeps the running process alive while the component is disabled.
        pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
