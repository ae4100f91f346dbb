package com.amazon.dcp;

import com.amazon.dcp.settings.SettingStringList;

import java.util.List;

/**
 * Creates SettingStringList objects.
 */
public class SettingStringListFactory {
    /**
     * Create a new SettingStringList object that uses the passed in parameters
     * @param key Name
     * @param defaultValue Default value
     * @return a newly created SettingStringList
     */
    public SettingStringList create(final String key, final List<String> defaultValue) {
        // Each call builds a fresh instance around the given key and default list, both handed
        // over unchanged.
        return new SettingStringList(key, defaultValue);
    }
}
