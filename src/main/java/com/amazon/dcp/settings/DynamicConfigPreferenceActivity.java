package com.amazon.dcp.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

/*
 * This activity is used to display dynamic config preferences to the end user.
 * The values of the received preferences are trivially modifiable by this activity.
 */
public class DynamicConfigPreferenceActivity extends PreferenceActivity {
    private static final String TAG = DynamicConfigPreferenceActivity.class.getName();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsCache cache = SettingsCache.getInstance();
        
        SharedPreferences sharedPreferences = getSharedPreferences(TEMP_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        
        // Write App Local settings
        writeNamespaceToPrefs("", cache.getSettings(SettingsNamespace.AppLocal), editor);
        
        // Write Device Global settings
        writeNamespaceToPrefs("-device-", cache.getSettings(SettingsNamespace.DeviceGlobal), editor);
        
        
        editor.commit();
        
        PreferenceManager prefMgr = getPreferenceManager();
        prefMgr.setSharedPreferencesName(TEMP_PREFS);
        prefMgr.setSharedPreferencesMode(MODE_PRIVATE);
        int cfgResId = getResources().getIdentifier("dynamic_config_preferences", "xml", getPackageName());
        if (cfgResId == 0) {
            Log.e(TAG, "dynamic_config_preferences resource not found. Can not open DCP preference");
        } else {
            addPreferencesFromResource(cfgResId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences prefs = getSharedPreferences(TEMP_PREFS, MODE_PRIVATE);
        DynamicConfigPreferences dynamicCfgPrefs = new DynamicConfigPreferences(this);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            dynamicCfgPrefs.setString(entry.getKey(), (String)entry.getValue());
        }
    }

    /**
     * Write out a namespace into a SharedPreferences Editor, with the given Namespace prepended as a prefix.
     * 
     * @param namespace Namespace prefix to prepend to keys
     * @param settings Map of settings to write
     * @param editor The editor to write to
     */
    private void writeNamespaceToPrefs(String namespace, Map<String, String> settings, SharedPreferences.Editor editor) {
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            if (namespace.isEmpty()) {
                editor.putString(setting.getKey(), setting.getValue());
            } else {
                editor.putString(String.format("%s/%s", namespace, setting.getKey()), setting.getValue());
            }
        }
    }
    
    private static final String TEMP_PREFS = "temp";
}
