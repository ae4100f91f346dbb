package com.amazon.dcp.ota;

import android.content.Context;
import android.content.Intent;

import com.amazon.dcp.framework.CrashReportingRunnable;

/**
 * Cleans up the data by removing all the completed updates from the OTA pending updates,
 * marks a full OS update as required and starts a new update check.
 */
public class CleanupAndRetryFullUpdatesTask extends CrashReportingRunnable {
    private Context mContext;

    private OTAStateCleaner mOtaStateCleaner;

    /**
     * @param context The application context
     * @param otaStateCleaner Instance of the OTAStateCleaner
     */
    public CleanupAndRetryFullUpdatesTask(Context context, OTAStateCleaner otaStateCleaner) {
        this.mContext = context;
        this.mOtaStateCleaner = otaStateCleaner;
    }

    @Override
    protected void runImpl() {
        mOtaStateCleaner.removeAllCompleted();
        OSUpdateInstaller.setOsFullUpdateRequired(mContext,true);
        mContext.startService(new Intent(mContext, ManualUpdateCheckerService.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCrash(Throwable t) {
        OTAMetrics.reportOTACrashed("CrashWhileCleaningUp");
    }
}
