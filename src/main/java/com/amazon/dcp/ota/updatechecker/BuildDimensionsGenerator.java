/*
 * Builds the lower-cased, key-sorted map of build dimensions sent with an update request. A
 * settings list names which dimensions to send, and each dimension's value comes from a per-key
 * setting that defaults to the system property of the same name. generateBuildDimensions fills and
 * logs the map under a "Dimension" thread-local log tag, and pops the tag in finally even when
 * filling throws.
 */
package com.amazon.dcp.ota.updatechecker;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.SettingStringFactory;
import com.amazon.dcp.SettingStringListFactory;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.SystemPropertiesWrapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BuildDimensionsGenerator
{
    /**
     * Settings key whose string-list value names the dimension keys to send.
     */
    static final String BUILD_DIMENSION_KEYS_KEY = "ota.build.dimension.keys";
    static final String BUILD_DIMENSION_VALUES_KEY_PREFIX = "ota.build.dimension.values.";
    /**
     * With no configured keys the map is empty and no dimensions are sent.
     */
    private static final List<String> BUILD_DIMENSION_KEYS_DEFAULT_VALUE = Collections.emptyList();

    private final DCPLog mLog;
    private final SystemPropertiesWrapper mSystemPropertiesWrapper;
    private final SettingStringFactory mSettingStringFactory;
    private final SettingStringListFactory mSettingStringListFactory;

    @Inject
    public BuildDimensionsGenerator(final DCPLog log, final SystemPropertiesWrapper systemPropertiesWrapper,
                                    final SettingStringFactory settingStringFactory,
                                    final SettingStringListFactory settingStringListFactory)
    {
        mLog = log;
        mSystemPropertiesWrapper = systemPropertiesWrapper;
        mSettingStringFactory = settingStringFactory;
        mSettingStringListFactory = settingStringListFactory;
    }

    Map<String,String> generateBuildDimensions()
    {
        // If filling throws, the exception propagates after the finally block, so the null is
        // never returned.
        Map<String,String> m = null;
        mLog.pushThreadLocalTag("Dimension");
        try {
            // A TreeMap keeps the entries sorted by key, so both the log output and the request
            // list dimensions in key order.
            m = new TreeMap<String, String>();
            appendBuildDimensions(m);
            logBuildDimensions(m);
        } finally {
            mLog.popThreadLocalTag("Dimension");
        }
        return m;
    }

    private void appendBuildDimensions(final Map<String, String> m)
    {
        List<String> list = mSettingStringListFactory.create(BUILD_DIMENSION_KEYS_KEY,
                                                             BUILD_DIMENSION_KEYS_DEFAULT_VALUE).getValue();
        for (String key : list) {
            // Keys are lower-cased here, so two configured keys that differ only in case produce
            // one entry, and the later key in the list wins.
            m.put(key.toLowerCase(), getProperty(key));
        }
    }

    private String getProperty(String key)
    {
        // Append the key to the prefix of the settings key
        final String settingName = BUILD_DIMENSION_VALUES_KEY_PREFIX + key;
        // Set the default to the build's value using SystemPropertiesWrapper
        final String defValue = mSystemPropertiesWrapper.get(key);
        // Example: key "Model" reads setting "ota.build.dimension.values.Model", falling back to
        // system property "Model", and the result is lower-cased.
        return mSettingStringFactory.create(settingName, defValue).getValue().toLowerCase();
    }

    private void logBuildDimensions(final Map<String, String> m)
    {
        for (Map.Entry<String,String> e : m.entrySet()) {
            mLog.i("%s = %s", e.getKey(), e.getValue());
        }
    }
}
