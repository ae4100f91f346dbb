package com.amazon.dcp.settings;

/**
 * A boolean setting ("true"/"false" in any case); any other text gives the default.
 */
public class SettingBoolean {
    private final String mKey;
    private final boolean mDefault;

    public SettingBoolean(String key, boolean defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public boolean getValue() {
        String value = SettingsCache.getInstance().get(mKey);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return mDefault;
    }
}
