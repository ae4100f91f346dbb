package com.DraroRa.Common;

/** A store of dynamic configuration values; a configuration message sets each pair it carries. */
public abstract class DynamicConfigurationStorage {
    public abstract String getString(String key);

    public abstract int getNum(String key, int defaultValue);

    public abstract boolean getBool(String key, boolean defaultValue);

    public abstract void setString(String key, String value);

    public abstract void setNum(String key, int value);

    public abstract void setBool(String key, boolean value);

    public abstract void removeValue(String key);

    public abstract void clear();

    /** Stores every key=value pair of the message with setString, in order; true when done. */
    public boolean processDynamicConfigMessage(String message) {
        DynamicConfigKeyValueStore values = new DynamicConfigParser().parse(message);
        for (int i = 0; i < values.getNumKeys(); i++) {
            setString(values.getKey(i), values.getValue(i));
        }
        return true;
    }
}
