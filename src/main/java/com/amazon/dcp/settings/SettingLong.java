package com.amazon.dcp.settings;

/**
 * A long setting; a value that is not a number gives the default.
 */
public class SettingLong {
    private final String mKey;
    private final long mDefault;

    public SettingLong(String key, long defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public long getValue() {
        String value = SettingsCache.getInstance().get(mKey);
        try {
            return value != null ? Long.parseLong(value.trim()) : mDefault;
        } catch (NumberFormatException e) {
            return mDefault;
        }
    }
}
