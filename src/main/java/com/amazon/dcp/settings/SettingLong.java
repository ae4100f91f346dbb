package com.amazon.dcp.settings;

import com.amazon.dcp.framework.StringConversionHelpers;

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
        Long value = StringConversionHelpers.toLong(SettingsCache.getInstance().get(mKey));
        return value != null ? value : mDefault;
    }
}
