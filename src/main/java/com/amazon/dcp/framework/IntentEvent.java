/*
 * Extends an AutoResetEvent so that broadcasts matching any added filter also signal it while it
 * is listening. Filters must be added before startListening, because they are registered only
 * there. Start and stop are synchronized, and repeated calls do nothing.
 */
package com.amazon.dcp.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * An AutoResetEvent that broadcasts matching its filters also signal while it listens.
 */
public class IntentEvent extends AutoResetEvent {
    private final Context mContext;
    private final String mName;
    private final List<IntentFilter> mFilters = new ArrayList<IntentFilter>();
    /**
     * The one receiver is registered once per filter, so a single unregisterReceiver call removes
     * all of those registrations.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(mName, "Event signalled by " + intent.getAction());
            signalEvent();
        }
    };
    private boolean mListening;

    public IntentEvent(Context context, String name) {
        mContext = context;
        mName = name;
    }

    public void addIntentFilter(IntentFilter filter) {
        mFilters.add(filter);
    }

    public synchronized void startListening() {
        if (mListening) {
            return;
        }
        for (IntentFilter filter : mFilters) {
            // RECEIVER_EXPORTED lets broadcasts sent by other apps reach the receiver as well.
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        mListening = true;
    }

    public synchronized void stopListening() {
        if (!mListening) {
            return;
        }
        mContext.unregisterReceiver(mReceiver);
        mListening = false;
    }
}
