package com.amazon.dcp.ota;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Picks the update of an install set that may be installed now: an app whose processes are not in use, else
 * the OS update once the user agreed (the install dialog answers with INSTALL_NOW). Otherwise the install waits
 * for the user: the app-state monitor or the install dialog is started.
 */
public class OTAInstallScheduler {
    public static final String INSTALL_SCHEDULER_SHARED_PREFS = "com.amazon.dcp.ota.OTAInstallScheduler";
    private final Context mContext;

    public OTAInstallScheduler(Context context) {
        mContext = context;
    }

    public LegacyUpdate waitForInstallTime(List<LegacyUpdate> updates)
            throws OTAInstallRequiresUserInteractionException, InterruptedException, OTAException {
        boolean hasOSUpdate = false;
        for (LegacyUpdate update : updates) {
            if (update.getUpdateType() == UpdateType.OS) {
                hasOSUpdate = true;
            } else if (AppUpdateInstaller.okToInstall(mContext, update.getPackageName())) {
                return update;
            }
        }
        if (!hasOSUpdate) {
            mContext.startService(new Intent().setClassName(mContext, "com.amazon.dcp.ota.AppStateMonitorService"));
            throw new OTAInstallRequiresUserInteractionException("Apps to update are in use");
        }
        mContext.getSharedPreferences(INSTALL_SCHEDULER_SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putLong("last_checked_for_user_approval", System.currentTimeMillis()).apply();
        mContext.startActivity(new Intent("com.amazon.dcp.ota.action.SHOW_INSTALL_DIALOG_OPTIONAL")
                .setClassName(mContext, "com.amazon.dcp.ota.installdialog.DeferOTADialogActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        throw new OTAInstallRequiresUserInteractionException("OS update waits for the user");
    }
}
