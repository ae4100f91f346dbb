package com.amazon.dcp.framework;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Waits between retries: the minimum first, then twice the previous wait, capped at the maximum.
 */
public class ExponentialBackoffWaiter {
    private final SynchronizationFactory.Sleeper mSleeper;
    private final String mName;
    private final long mMinMillis;
    private final long mMaxMillis;
    private long mNextMillis;

    public ExponentialBackoffWaiter(Context context, String name, long minMillis, long maxMillis) {
        mSleeper = ((SynchronizationFactory) context.getSystemService("dcp_synchronization_factory")).newSleeper(name);
        mName = name;
        mMinMillis = minMillis;
        mMaxMillis = maxMillis;
        mNextMillis = minMillis;
    }

    public void waitForNextInterval() throws InterruptedException {
        long wait = mNextMillis;
        mNextMillis = Math.min(mMaxMillis, wait * 2);
        Log.i(mName, "Waiting " + wait + " ms before the next attempt");
        mSleeper.sleep(wait, TimeUnit.MILLISECONDS);
    }

    /** The next wait is the minimum again. */
    public void reset() {
        mNextMillis = mMinMillis;
    }
}
