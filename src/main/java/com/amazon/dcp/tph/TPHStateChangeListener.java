package com.amazon.dcp.tph;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.DraroRa.TPH.ITPHStateChangeListener;
import com.DraroRa.TPH.TPHSessionState;

/**
 * An ITPHStateChangeListener implementation that broadcasts state changes received from the
 * TPHSessionManager.
 */
public class TPHStateChangeListener extends ITPHStateChangeListener {

    private static final String TAG = TPHStateChangeListener.class.getName();

    private Context mContext;
    private String mDeviceType;

    /**
     * @param context
     *            context
     * @param deviceType
     *            human-readable string describing the kind of device type for which this is
     *            listening for state changes.
     */
    public TPHStateChangeListener(Context context, String deviceType) {
        mContext = context;
        mDeviceType = deviceType;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.DraroRa.TPH.ITPHStateChangeListener#stateHasChanged(com.DraroRa.TPH.
     * TPHSessionState)
     */
    @Override
    public void stateHasChanged(TPHSessionState currentState) {
        // currentState must not be null.
        Log.d(TAG, "Session State has changed " + currentState.name());
        // Entering the handshake state counts as one attempt. Reaching keep-alive counts as a
        // completed handshake.
        if (currentState == TPHSessionState.TPHSessionStateHandshake) {
            TPHMetrics.reportTPHHandshakeAttempt(mDeviceType);
        }
        if (currentState == TPHSessionState.TPHSessionStateKeepAlive) {
            // Keep-alive state means the handshake has completed.
            TPHMetrics.reportTPHHandshakeComplete(mDeviceType);
        }

        // Send state change intent.
        Intent stateChangeIntent = TPHClient.createTphStatusStateChangeIntent(currentState
                .toString());
        // The broadcast is sticky, so receivers registered later still get the most recent state.
        // Every state is broadcast, not only the two counted above.
        mContext.sendStickyBroadcast(stateChangeIntent);
    }
}
