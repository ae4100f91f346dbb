package com.amazon.dcp.framework;

import android.content.Context;
import android.util.Log;

/**
 * Reports a mistake of an app developer (e.g. a conflicting declaration) in the log.
 */
public final class YellAtDeveloper {
    private static final String TAG = "YellAtDeveloper";

    private YellAtDeveloper() {
    }

    public static void yell(Context context, int docsStringRes, String detail) {
        Log.e(TAG, detail + " " + context.getString(docsStringRes));
    }
}
