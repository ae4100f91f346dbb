/*
 * Wraps the platform WifiManager so callers get Wi-Fi locks as WifiLockWrapper objects, whose
 * acquire, release and isHeld pass straight to the lock the manager created.
 */
package com.amazon.dcp.framework;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Wraps the platform WifiManager. Served as "dcp_wifi".
 */
public class WifiManagerWrapper {
    private final WifiManager mWifiManager;

    public WifiManagerWrapper(Context context) {
        // The manager is looked up through the application context, and only the manager is kept,
        // not the context passed in.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiLockWrapper createWifiLock(int lockType, String tag) {
        return new WifiLockWrapper(mWifiManager.createWifiLock(lockType, tag));
    }

    public static class WifiLockWrapper {
        private final WifiManager.WifiLock mInner;

        public WifiLockWrapper(WifiManager.WifiLock inner) {
            mInner = inner;
        }

        public void acquire() {
            mInner.acquire();
        }

        public void release() {
            mInner.release();
        }

        public boolean isHeld() {
            return mInner.isHeld();
        }
    }
}
