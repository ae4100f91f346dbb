package com.amazon.dcp.framework;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Makes PendingIntents. Served as "dcp_pending_intent_factory".
 */
public class PendingIntentFactory {
    /**
     * A service PendingIntent. Intents without a component or package get the app's package, and
     * FLAG_IMMUTABLE is added where the platform requires a mutability flag.
     */
    public PendingIntentWrapper getService(Context context, int requestCode, Intent intent, int flags) {
        if (intent.getComponent() == null && intent.getPackage() == null) {
            intent.setPackage(context.getPackageName());
        }
        return new PendingIntentWrapper(
                PendingIntent.getService(context, requestCode, intent, immutable(flags)));
    }

    static int immutable(int flags) {
        if (Build.VERSION.SDK_INT >= 31 && (flags & PendingIntent.FLAG_MUTABLE) == 0) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
