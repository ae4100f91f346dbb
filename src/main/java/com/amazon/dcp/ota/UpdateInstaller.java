package com.amazon.dcp.ota;

import android.content.Context;

import com.amazon.dcp.framework.BatteryManagerHelper;
import com.amazon.dcp.framework.DCPGuiceHelper;

import java.io.File;

/** Installs one downloaded update and checks the result; OS and app updates each have their own. */
public abstract class UpdateInstaller {
    protected final Context mContext;
    protected final LegacyUpdate mUpdate;
    protected BatteryManagerHelper mBatteryManagerHelper;
    protected RecoverySystemWrapper mRecoverySystemWrapper;

    protected UpdateInstaller(Context context, LegacyUpdate update) {
        mContext = context;
        mUpdate = update;
    }

    /** The installer for the update's type; a null update (a manifest without OS update) gets the OS one. */
    public static UpdateInstaller getUpdateInstaller(Context context, LegacyUpdate update) {
        if (update != null && update.getUpdateType() == UpdateType.App) {
            return new AppUpdateInstaller(context, update);
        }
        return new OSUpdateInstaller(context, update);
    }

    public void setBatteryManagerHelper(BatteryManagerHelper helper) {
        mBatteryManagerHelper = helper;
    }

    public void setRecoverySystemWrapper(RecoverySystemWrapper wrapper) {
        mRecoverySystemWrapper = wrapper;
    }

    /** The downloaded file of the update, as the download service reports it. */
    protected File localFile() {
        return DCPGuiceHelper.getInstance(mContext, DownloadManagerHelper.class).getFileFromId(mUpdate.getDownloadID());
    }

    public abstract void doInstall() throws OTAException, OTALowBatteryException, OTAInsufficientSpaceException,
            InterruptedException;

    public abstract void checkInstallSuccess() throws OTAException, OTALowBatteryException;

    public void reportStartMetrics() {
        OTAMetrics.reportInstallStarted(mUpdate);
    }

    public void reportSuccessMetrics() {
        OTAMetrics.reportInstallSucceeded(mUpdate);
    }

    public void reportFailureMetrics(OTAException e) {
        OTAMetrics.reportInstallFailed(mUpdate == null ? null : mUpdate.getParent().getIdentifier(),
                mUpdate == null ? null : mUpdate.getPackageName(), e);
    }
}
