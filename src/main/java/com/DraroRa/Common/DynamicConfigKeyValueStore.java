/*
 * Holds parsed pairs in two parallel lists, so index i of getKey and of getValue always belong
 * together. A repeated key is kept twice, in message order.
 */
package com.DraroRa.Common;

import java.util.ArrayList;
import java.util.List;

/** The key/value pairs of one dynamic configuration message, in message order. */
public class DynamicConfigKeyValueStore {
    private final List<String> mKeys = new ArrayList<String>();
    private final List<String> mValues = new ArrayList<String>();

    /**
     * Package-private, so only code in the com.DraroRa.Common package can fill the store.
     */
    void add(String key, String value) {
        mKeys.add(key);
        mValues.add(value);
    }

    public int getNumKeys() {
        return mKeys.size();
    }

    public String getKey(int index) {
        return mKeys.get(index);
    }

    public String getValue(int index) {
        return mValues.get(index);
    }
}
