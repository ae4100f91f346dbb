/*
 * Blocks the calling thread, checking WifiUtils.isWifiConnected about once a second until it is
 * true or the deadline passes. The Builder collects the context and timeout; an unset timeout
 * stays 0, which means a single check.
 */
package com.amazon.dcp.framework;

import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * Waits, up to a timeout, for a Wi-Fi connection.
 */
public class ConnectivityEnforcer {
    static final long POLL_INTERVAL_MS = 1000L;

    private final Context mContext;
    private final long mTimeoutMillis;

    ConnectivityEnforcer(Context context, long timeoutMillis) {
        mContext = context;
        mTimeoutMillis = timeoutMillis;
    }

    /** @return true once connected, false if the timeout passed (or the wait was interrupted) first */
    public boolean waitForConnectivity() {
        long deadline = System.currentTimeMillis() + mTimeoutMillis;
        while (!WifiUtils.isWifiConnected(mContext)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                // The last sleep is cut to the time that is left: a 2500 ms timeout without a
                // connection sleeps 1000, 1000 and 500 ms, then returns false.
                Thread.sleep(Math.min(left, POLL_INTERVAL_MS));
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers further up can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private Context mContext;
        private long mTimeoutMillis;

        public Builder setWaitForConnectivityTimeout(long timeout, TimeUnit unit) {
            mTimeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public ConnectivityEnforcer build() {
            return new ConnectivityEnforcer(mContext, mTimeoutMillis);
        }
    }
}
