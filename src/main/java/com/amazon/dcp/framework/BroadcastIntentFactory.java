package com.amazon.dcp.framework;

import android.content.Intent;

/**
 * Makes the intents the app broadcasts. Broadcasts also reach receivers of stopped packages.
 */
public final class BroadcastIntentFactory {
    private BroadcastIntentFactory() {
    }

    public static Intent createIntent() {
        return new Intent().addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    }

    public static Intent createIntent(String action) {
        return createIntent().setAction(action);
    }
}
