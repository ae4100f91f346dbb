package com.amazon.dcp.framework;

import android.app.PendingIntent;

/**
 * Holds a platform PendingIntent so it can be passed around and replaced in tests.
 */
public class PendingIntentWrapper {
    private final PendingIntent mInner;

    public PendingIntentWrapper(PendingIntent inner) {
        mInner = inner;
    }

    public PendingIntent getInner() {
        return mInner;
    }
}
