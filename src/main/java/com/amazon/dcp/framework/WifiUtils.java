/*
 * Answers whether the device's active network is a connected Wi-Fi network, using the
 * ConnectivityManager's active NetworkInfo.
 */
package com.amazon.dcp.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class WifiUtils {
    private WifiUtils() {
    }

    /** True when the active network is a connected Wi-Fi network. */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null info means there is no active network, which counts as not connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
