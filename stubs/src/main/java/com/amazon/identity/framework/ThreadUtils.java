// Stand-in for the vendor sign-in library's com.amazon.identity.framework.ThreadUtils; members called
// by the app only.
package com.amazon.identity.framework;

import android.os.Looper;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static boolean isRunningOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
