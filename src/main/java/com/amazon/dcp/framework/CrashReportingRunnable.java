package com.amazon.dcp.framework;

import android.util.Log;

/**
 * A Runnable whose failures are logged and handed to {@link #onCrash(Throwable)} instead of
 * ending the thread.
 */
public abstract class CrashReportingRunnable implements Runnable {
    private static final String TAG = CrashReportingRunnable.class.getName();

    protected abstract void runImpl();

    public void onCrash(Throwable t) {
    }

    @Override
    public void run() {
        try {
            runImpl();
        } catch (Throwable t) {
            Log.e(TAG, "Task " + getClass().getName() + " crashed", t);
            onCrash(t);
        }
    }
}
