/*
 * Builds a new SettingLong from a key and default per call.
 */
package com.amazon.dcp.ota;

import com.amazon.dcp.settings.SettingLong;

public class SettingLongFactory {
    public SettingLong create(String key, long defaultValue) {
        return new SettingLong(key, defaultValue);
    }
}
