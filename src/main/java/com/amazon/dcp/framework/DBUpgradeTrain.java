package com.amazon.dcp.framework;

import java.util.Map;
import java.util.TreeMap;

/**
 * Schema upgrade steps, each registered under the version it produces, run in version order.
 */
public class DBUpgradeTrain {
    private final TreeMap<Integer, Runnable> mUpgrades = new TreeMap<Integer, Runnable>();

    public void addUpgrade(int version, Runnable upgrade) {
        mUpgrades.put(version, upgrade);
    }

    /** Runs, lowest version first, every step with fromVersion &lt; version &lt;= toVersion. */
    public void upgrade(int fromVersion, int toVersion) {
        if (fromVersion >= toVersion) {
            return;
        }
        for (Map.Entry<Integer, Runnable> step : mUpgrades.subMap(fromVersion, false, toVersion, true).entrySet()) {
            step.getValue().run();
        }
    }
}
