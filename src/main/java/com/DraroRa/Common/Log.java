package com.DraroRa.Common;

/** Logging for the DraroRa libraries, to android.util.Log under one tag. */
public final class Log {
    private static final String TAG = "DraroRa";

    private Log() {
    }

    public static void error(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void info(String format, Object... args) {
        android.util.Log.i(TAG, String.format(format, args));
    }
}
