package com.amazon.dcp.settings;

/**
 * An integer setting; a value that is not a number gives the default.
 */
public class SettingInteger {
    private final String mKey;
    private final int mDefault;

    public SettingInteger(String key, int defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public int getValue() {
        String value = SettingsCache.getInstance().get(mKey);
        try {
            return value != null ? Integer.parseInt(value.trim()) : mDefault;
        } catch (NumberFormatException e) {
            return mDefault;
        }
    }
}
