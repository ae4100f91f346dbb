/*
 * Wraps construction of the five setting types, each built from a key and a default value. Callers
 * holding this factory create settings through instance methods instead of calling the
 * constructors themselves.
 */
package com.amazon.dcp.ota;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingLong;
import com.amazon.dcp.settings.SettingString;
import com.amazon.dcp.settings.SettingStringList;

import java.util.List;

public class RemoteSettingsFactory {
    /**
     * Each method builds a new setting on every call, with no caching by key.
     */
    public SettingInteger createSettingInteger(String key, int defaultValue) {
        return new SettingInteger(key, defaultValue);
    }

    public SettingLong createSettingLong(String key, long defaultValue) {
        return new SettingLong(key, defaultValue);
    }

    public SettingBoolean createSettingBoolean(String key, boolean defaultValue) {
        return new SettingBoolean(key, defaultValue);
    }

    public SettingString createSettingString(String key, String defaultValue) {
        return new SettingString(key, defaultValue);
    }

    public SettingStringList createSettingStringList(String key, List<String> defaultValue) {
        return new SettingStringList(key, defaultValue);
    }
}
