package com.amazon.dcp;

import com.amazon.dcp.settings.SettingBoolean;

/**
 * Creates SettingBoolean objects.
 */
public class SettingBooleanFactory {
    /**
     * Create a new SettingBoolean object that uses the passed in parameters
     * @param key Name
     * @param defaultValue Default value
     * @return a newly created SettingBoolean
     */
    public SettingBoolean create(final String key, final boolean defaultValue) {
        // Each call returns a new instance, so two settings created with the same key are separate
        // objects.
        return new SettingBoolean(key, defaultValue);
    }
}
