package com.amazon.dcp.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.DraroRa.Common.DynamicConfigurationStorage;
import com.amazon.dcp.framework.UnitTestUtils;

/**
 * This class wraps SharedPreferences and uses this as the default implementation of {@link DynamicConfigurationStorage}
 * <p/>
 * In addition to storing preferences corresponding to what the user did via the UI ({@link DynamicConfigPreferenceActivity}
 * this class also uses the DynamicConfigurationStorage interface and broadcasts changes to anyone listening
 * for {@link #ACTION_DYNAMIC_CONFIG_VALUE_CHANGED} due to completion of an SDK api like
 * {@link #setString(String, String)}
 * <p/>
 */
public class DynamicConfigPreferences extends DynamicConfigurationStorage {

    public static final String ACTION_DYNAMIC_CONFIG_VALUE_CHANGED = "com.amazon.dcp.config.action.DYN_CONFIG_VALUES_UPDATED";
    public static final String EXTRA_KEYS_CHANGED = "com.amazon.dcp.config.KEYS_CHANGED";
    public static final String PERMISSION_DYNAMIC_CONFIG_VALUE_CHANGED = "com.amazon.dcp.config.permission.DYN_CONFIG_VALUES_UPDATED";

    private static final String TAG = DynamicConfigPreferences.class.getName();

    private final Context mContext;

    public DynamicConfigPreferences(Context context) {
        mContext = context;
    }

    /**
     * Returns the shared preferences that back the dynamic configuration.
     *
     * @return The shared preferences the dynamic configurations are stored in; an alternate set of shared
     * preferences is used when running in a unit test.
     */
    public SharedPreferences getSharedPreferences() {
        return getBackingStore();
    }

    /**
     * We wrap the shared preferences name so that in unit tests, we have a different set of shared preferences than
     * in the main source.
     *
     * @return The name of the shared preferences that the dynamic configurations are stored in.
     */
    public static String getSharedPrefsName() {
        String sharedPrefsName = "dynamic_config";
        // A separate ".test" file, "dynamic_config.test", keeps unit tests from touching real
        // configuration.
        if (UnitTestUtils.isRunningInUnitTest()) {
            sharedPrefsName = sharedPrefsName + ".test";
        }
        return sharedPrefsName;
    }

    /**
     * Returns a String value stored in dynamic config.
     *
     * @param key What you are looking for.
     * @return If there is no key stored in dynamic config, null is returned. Otherwise, the value stored in the dynamic config store is returned.
     */
    @Override
    public String getString(final String key) {
        return getStringFromStore(key);
    }

    /**
     * Returns an integer
     *
     * @param key          What you are looking for.
     * @param defaultValue A default value to avoid exceptions. This is returned if there is no value associated with the key in dynamic config
     * @return If there is no value in dynamic config for this key or it cannot be parsed into an integer, the defaultValue is returned.  Otherwise
     * the integer from the dynamic config is returned.
     */
    @Override
    public int getNum(final String key, final int defaultValue) {
        try {
            final String val = getStringFromStore(key);
            // Non-numeric or overflowing text gives the default: "12a" and "2147483648" both
            // return defaultValue.
            return val == null ? defaultValue : Integer.parseInt(val);
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns a boolean value from the dynamic config.
     *
     * @param key          What you are looking for.
     * @param defaultValue A default value to avoid exceptions. This is returned if no value is stored in dynamic config or it cannot be parsed into a boolean.
     * @return If there is no key in dynamic config, the default value is returned. Otherwise, the boolean value stored in the dynamic config is returned.
     */
    @Override
    public boolean getBool(final String key, final boolean defaultValue) {
        // Every value is stored as a string; the typed getters parse on read.
        final String val = getStringFromStore(key);
        if (val == null) {
            return defaultValue;
        } else if ("true".equalsIgnoreCase(val)) {
            return true;
        } else if ("false".equalsIgnoreCase(val)) {
            return false;
        } else {
            return defaultValue;
        }
    }

    public long getLong(final String key, final long defaultValue) {
        try {
            final String val = getStringFromStore(key);
            return val == null ? defaultValue : Long.parseLong(val);
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Stores a string value in dynamic config.
     *
     * @param key   Key to store the value under.
     * @param value String value to be stored for this key.
     */
    @Override
    public void setString(final String key, final String value) {
        setToUnderlyingStore(key, value);
    }

    /**
     * Stores a numeric value in dynamic config.
     *
     * @param key   Key to store the value under.
     * @param value Numeric value to be stored for this key.
     */
    @Override
    public void setNum(final String key, final int value) {
        setToUnderlyingStore(key, Integer.toString(value));
    }

    /**
     * Stores a boolean value in dynamic config.
     *
     * @param key   Key to store the value under.
     * @param value Boolean value to be stored for this key.
     */
    @Override
    public void setBool(final String key, final boolean value) {
        setToUnderlyingStore(key, Boolean.toString(value));
    }

    /**
     * Stores a long value in dynamic config.
     *
     * @param key   Key to store the value under.
     * @param value Long value to be stored for this key.
     */
    public void setLong(final String key, final long value) {
        setToUnderlyingStore(key, Long.toString(value));
    }

    private void setToUnderlyingStore(final String key, final String val) {
        // apply() updates the in-memory map at once and writes to disk later, so readers in this
        // process see the new value by the time the broadcast goes out.
        getBackingStore().edit().putString(key, val).apply();
        notifyDynamicConfigurationChanged(key);
    }

    /**
     * Deletes a key from dynamic configuration.
     *
     * @param key Key to be removed from dynamic config
     */
    @Override
    public void removeValue(final String key) {
        getBackingStore().edit().remove(key).apply();
        notifyDynamicConfigurationChanged(key);
    }

    /**
     * Removes all keys from dynamic config.
     */
    @Override
    public void clear() {
        final SharedPreferences prefs = getBackingStore();
        // Keys are copied before clearing, because getAll() is empty afterwards and listeners need
        // to know what was removed.
        final String[] keys = prefs.getAll().keySet().toArray(new String[0]);
        prefs.edit().clear().apply();
        notifyDynamicConfigurationChanged(keys);
    }

    /**
     * @return the number of entries in dynamic config
     */
    public int size() {
        return getBackingStore().getAll().size();
    }

    private String getStringFromStore(final String key) {
        return getBackingStore().getString(key, null);
    }

    private void notifyDynamicConfigurationChanged(final String... keys) {
        final Intent intent = new Intent(ACTION_DYNAMIC_CONFIG_VALUE_CHANGED);
        // A single key arrives as a one-element array; receivers read it with getStringArrayExtra.
        intent.putExtra(EXTRA_KEYS_CHANGED, keys);
        // Only receivers holding this permission get the broadcast.
        mContext.sendBroadcast(intent, PERMISSION_DYNAMIC_CONFIG_VALUE_CHANGED);
    }

    private SharedPreferences getBackingStore() {
        // The name is looked up on every call, so the unit-test switch applies to every read and
        // write.
        return mContext.getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);
    }
}
