/*
 * When the active network is connected, walks each manifest returned by getNonCompletedManifests
 * and, for those flagged pause-when-metered, pauses all their updates on a metered network or
 * resumes them on an unmetered one. Manifests without the flag are left as they are.
 */
package com.amazon.dcp.ota;

import android.util.Log;

import com.amazon.dcp.framework.ConnectivityManagerWrapper;
import com.amazon.dcp.framework.CrashReportingRunnable;
import com.amazon.dcp.framework.NetworkInfoWrapper;
import com.amazon.dcp.framework.ServiceWrappingContext;

public class PauseResumeTask extends CrashReportingRunnable {
    private static final String TAG = PauseResumeTask.class.getName();

    private final ServiceWrappingContext mContext;
    private final LegacyPendingUpdatesDb mDb;

    public PauseResumeTask(final ServiceWrappingContext context, final LegacyPendingUpdatesDb db) {
        mContext = context;
        mDb = db;
    }

    @Override
    public void runImpl() {
        Log.i(TAG, "running PauseResumeTask");

        // The returned service is cast directly, so any object of another type under this name
        // would throw ClassCastException here.
        ConnectivityManagerWrapper connectivityManager = (ConnectivityManagerWrapper)
                mContext.getSystemService("dcp_connectivity");
        NetworkInfoWrapper networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, or one that is not connected, nothing is paused or resumed, so
        // manifests keep their state until a later run.
        if (networkInfo != null && networkInfo.isConnected()) {
            for (LegacyUpdateManifest manifest : mDb.getNonCompletedManifests()) {
                Log.i(TAG, "pause when metered: " + manifest.getPauseWhenMetered());
                if (manifest.getPauseWhenMetered()) {
                    // Metering is queried once per flagged manifest, not once per run.
                    if (connectivityManager.isActiveNetworkMetered()) {
                        Log.i(TAG, "pausing all updates");
                        manifest.pauseAllUpdates();
                    } else {
                        Log.i(TAG, "resuming all updates");
                        manifest.resumeAllUpdates();
                    }
                }
            }
        }
    }
}
