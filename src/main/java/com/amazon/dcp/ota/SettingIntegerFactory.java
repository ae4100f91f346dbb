/*
 * Builds a new SettingInteger from a key and default per call.
 */
package com.amazon.dcp.ota;

import com.amazon.dcp.settings.SettingInteger;

public class SettingIntegerFactory {
    public SettingInteger create(String key, int defaultValue) {
        return new SettingInteger(key, defaultValue);
    }
}
