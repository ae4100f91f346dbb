/*
 * Wraps one platform NetworkInfo and exposes only whether that network is connected.
 */
package com.amazon.dcp.framework;

import android.net.NetworkInfo;

public class NetworkInfoWrapper {
    private final NetworkInfo mInner;

    public NetworkInfoWrapper(NetworkInfo inner) {
        mInner = inner;
    }

    public boolean isConnected() {
        return mInner.isConnected();
    }
}
