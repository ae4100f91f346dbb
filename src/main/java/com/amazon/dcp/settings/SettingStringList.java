/*
 * Reads a comma-separated setting through SettingsCache as a list of trimmed, non-blank entries.
 * Only an absent key gives the default list. For example, " a , ,b" gives [a, b], while a present
 * but empty value gives an empty list rather than the default.
 */
package com.amazon.dcp.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * A list setting stored as comma-separated text; blank entries are dropped.
 */
public class SettingStringList {
    private final String mKey;
    private final List<String> mDefault;

    public SettingStringList(String key, List<String> defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public List<String> getValue() {
        String value = SettingsCache.getInstance().get(mKey);
        if (value == null) {
            return mDefault;
        }
        List<String> items = new ArrayList<String>();
        for (String item : value.split(",")) {
            if (item.trim().length() > 0) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
