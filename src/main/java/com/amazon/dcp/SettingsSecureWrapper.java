/*
 * Reads integer secure settings through the context's content resolver, taken once at
 * construction. getInt falls back to the default when the setting is absent or not an integer.
 */
package com.amazon.dcp;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.amazon.com.google.inject.Inject;

/** Injectable access to the platform's secure settings. */
public class SettingsSecureWrapper {
    private final ContentResolver mResolver;

    @Inject
    public SettingsSecureWrapper(Context context) {
        mResolver = context.getContentResolver();
    }

    public int getInt(String name, int defaultValue) {
        return Settings.Secure.getInt(mResolver, name, defaultValue);
    }
}
