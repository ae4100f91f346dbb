package com.DraroRa.Common;

/**
 * Parses a dynamic configuration message: one "key=value" per line (keys "namespace/key" or bare). Key and
 * value are trimmed; the value runs from the first '=' to the end of the line, so it may hold '='. Blank
 * lines and lines without a key before '=' are skipped.
 */
public class DynamicConfigParser {
    public DynamicConfigKeyValueStore parse(String message) {
        DynamicConfigKeyValueStore store = new DynamicConfigKeyValueStore();
        for (String line : (message == null ? "" : message).split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0 || line.substring(0, eq).trim().isEmpty()) {
                if (!line.trim().isEmpty()) {
                    Log.error("DynamicConfigParser: skipping line without key=value: " + line);
                }
                continue;
            }
            store.add(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return store;
    }
}
