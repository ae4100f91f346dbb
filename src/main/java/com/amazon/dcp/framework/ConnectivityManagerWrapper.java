package com.amazon.dcp.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.com.google.inject.Inject;

/**
 * Wraps the platform ConnectivityManager. Served as "dcp_connectivity"; also injected.
 */
public class ConnectivityManagerWrapper {
    private final ConnectivityManager mManager;

    public ConnectivityManagerWrapper(ConnectivityManager manager) {
        mManager = manager;
    }

    @Inject
    public ConnectivityManagerWrapper(Context context) {
        this((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /** @return the active network, or null if there is none */
    public NetworkInfoWrapper getActiveNetworkInfo() {
        NetworkInfo info = mManager.getActiveNetworkInfo();
        return info == null ? null : new NetworkInfoWrapper(info);
    }

    public boolean isActiveNetworkMetered() {
        return mManager.isActiveNetworkMetered();
    }
}
