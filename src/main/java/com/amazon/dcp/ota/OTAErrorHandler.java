package com.amazon.dcp.ota;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.BroadcastIntentFactory;

/** Ends a manifest that failed and tells listeners about installs that must wait. */
public class OTAErrorHandler {
    private static final String TAG = OTAErrorHandler.class.getName();
    private final Context mContext;

    @Inject
    public OTAErrorHandler(Context context) {
        mContext = context;
    }

    /** Marks every update of the manifest that is not final as Failed, so the manifest is completed. */
    public void handleOTAException(LegacyUpdateManifest manifest, OTAException e) {
        Log.e(TAG, "OTA manifest " + manifest.getIdentifier() + " failed", e);
        OTAMetrics.reportOTAFailure(manifest.getIdentifier(), e);
        for (LegacyUpdate update : manifest.getUpdates()) {
            if (!update.getState().isFinal()) {
                update.setFailure(e.getFailure());
                update.changeState(UpdateState.Failed);
            }
        }
    }

    public void sendOTAInstallErrorBroadcast(OTAConstants.UpdateError error) {
        Intent intent = BroadcastIntentFactory.createIntent("com.amazon.dcp.ota.action.UPDATE_ERROR");
        intent.putExtra("com.amazon.dcp.ota.UPDATE_ERROR_CODE", error.value());
        mContext.sendBroadcast(intent);
    }
}
