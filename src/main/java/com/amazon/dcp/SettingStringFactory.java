package com.amazon.dcp;

import com.amazon.dcp.settings.SettingString;

/**
 * Creates SettingString objects.
 */
public class SettingStringFactory {
    /**
     * Create a new SettingString object that uses the passed in parameters
     * @param key Name
     * @param defaultValue Default value
     * @return a newly created SettingString
     */
    public SettingString create(final String key, final String defaultValue) {
        // Each call builds a fresh instance, and the key and default are passed through unchanged.
        return new SettingString(key, defaultValue);
    }
}
