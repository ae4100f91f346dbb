package com.amazon.dcp.ota;

import android.content.Context;

import com.amazon.com.google.inject.Inject;

/**
 * A factory to create a CleanupAndRetryFullUpdatesTask.
 */
public class CleanupAndRetryFullUpdatesTaskFactory {
    /**
     * We need a reference to the ApplicationContext.
     */
    private Context mContext;

    /**
     * Instance of the OTAStateCleaner
     */
    private OTAStateCleaner mOtaStateCleaner;

    /**
     * @param context The application context
     * @param otaStateCleaner Instance of the OTAStateCleaner
     */
    @Inject
    public CleanupAndRetryFullUpdatesTaskFactory(Context context, OTAStateCleaner otaStateCleaner) {
        this.mContext = context;
        this.mOtaStateCleaner = otaStateCleaner;
    }

    /**
     * Creates an CleanupAndRetryFullUpdatesTask.
     */
    public CleanupAndRetryFullUpdatesTask create() {
        return new CleanupAndRetryFullUpdatesTask(mContext,mOtaStateCleaner);
    }
}
