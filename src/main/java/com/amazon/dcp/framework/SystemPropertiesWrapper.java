package com.amazon.dcp.framework;

import android.os.SystemProperties;

/**
 * Reads platform system properties. Injectable and replaceable in tests.
 */
public class SystemPropertiesWrapper {
    public String get(String key) {
        return SystemProperties.get(key);
    }

    public int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
