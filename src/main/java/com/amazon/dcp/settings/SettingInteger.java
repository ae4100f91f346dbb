package com.amazon.dcp.settings;

import com.amazon.dcp.framework.StringConversionHelpers;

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
        return StringConversionHelpers.toInt(SettingsCache.getInstance().get(mKey), mDefault);
    }
}
