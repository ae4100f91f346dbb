/*
 * Wraps the platform PowerManager and the wake locks it makes, so callers can be handed
 * substitutes. newWakeLock asks the PowerManager looked up at construction for a lock and wraps
 * it. Each WakeLockWrapper forwards acquire, release and isHeld to its one lock.
 */
package com.amazon.dcp.framework;

import android.content.Context;
import android.os.PowerManager;

import com.amazon.com.google.inject.Inject;

/**
 * Wraps the platform PowerManager. Served as "dcp_power"; also injected.
 */
public class PowerManagerWrapper {
    private final PowerManager mPowerManager;

    @Inject
    public PowerManagerWrapper(Context context) {
        // Looked up once per wrapper; the cast relies on POWER_SERVICE answering a PowerManager.
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public WakeLockWrapper newWakeLock(int levelAndFlags, String tag) {
        return new WakeLockWrapper(mPowerManager.newWakeLock(levelAndFlags, tag));
    }

    public static class WakeLockWrapper {
        private final PowerManager.WakeLock mInner;

        public WakeLockWrapper(PowerManager.WakeLock inner) {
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
