/*
 * Preference screen that edits the dynamic configuration store directly, then broadcasts a change
 * notice each time it leaves the foreground.
 */
package com.amazon.dcp.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.amazon.dcp.R;

/**
 * Specialized PreferenceActivity that shows the dynamic configuration options wrapped by
 * {@link DynamicConfigPreferences}.
 */
public class DynamicConfigPreferenceActivity extends PreferenceActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PreferenceManager pm = getPreferenceManager();
        // Uses the same file name DynamicConfigPreferences reads, including its test-only variant,
        // so edits made here land in the same store.
        pm.setSharedPreferencesName(DynamicConfigPreferences.getSharedPrefsName());
        pm.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.dynamic_config_preferences);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No changed-keys extra is attached, so the receiving service sees null and re-checks
        // every option. The permission limits delivery to receivers that hold it.
        final Intent intent = new Intent(DynamicConfigPreferences.ACTION_DYNAMIC_CONFIG_VALUE_CHANGED);
        sendBroadcast(intent, DynamicConfigPreferences.PERMISSION_DYNAMIC_CONFIG_VALUE_CHANGED);
    }
}
