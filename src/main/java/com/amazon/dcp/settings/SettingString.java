package com.amazon.dcp.settings;

/**
 * A string setting: the app's own value, else the device-wide one, else the default.
 */
public class SettingString {
    private final String mKey;
    private final String mDefault;

    public SettingString(String key, String defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public String getValue() {
        String value = SettingsCache.getInstance().get(mKey);
        return value != null ? value : mDefault;
    }
}
