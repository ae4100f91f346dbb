package com.amazon.dcp.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.dcp.framework.FileHelpers;

import java.io.File;
import java.util.Map;

/**
 * This class safely migrates dynamic config preferences to the new settings model.
 * It does this by taking the old SharedPreferences file and moving it to the Settings
 * Provider DB.
 */
public class DynamicConfigMigrator {

    private final static String TAG = DynamicConfigMigrator.class.getName();

    private final Context mContext;

    private String mOldDynamicConfigSharedPrefsName = "dynamic_config";

    private DynamicConfigPreferences mPrefs;

    /**
     * Constructor for DynamicConfigMigrator.
     *
     * @param applicationContext Context used to access the preferences.
     */
    public DynamicConfigMigrator(Context applicationContext) {
        mContext = applicationContext;
        mPrefs = new DynamicConfigPreferences(mContext);
    }

    /**
     * Set instance of mPrefs used for migration.
     *
     * @param prefs DynamicConfigPreferences object.
     */
    void setDynamicConfigPreferences(DynamicConfigPreferences prefs) {
        mPrefs = prefs;
    }

    /**
     * Set name of old config file to migrate.
     *
     * @param name Name of old dynamic config shared prefs file.
     */
    void setOldDynamicConfigSharedPrefsName(String name) {
        mOldDynamicConfigSharedPrefsName = name;
    }

    /**
     * Migrates the old dynamic config model to the new model.
     */
    public void migrate() {
        File oldSharedPrefsFile = getSharedPrefsFile(mOldDynamicConfigSharedPrefsName);
        if (oldSharedPrefsFile.exists()) {
            Log.i(TAG, "Starting migration of dynamic configuration to new settings model");

            SharedPreferences prefs = mContext.getSharedPreferences(mOldDynamicConfigSharedPrefsName,
                    Context.MODE_PRIVATE);
            Map<String, ?> iter = prefs.getAll();
            for (Map.Entry<String, ?> entry : iter.entrySet()) {
                Object val = entry.getValue();
                if (val instanceof Long) {
                    mPrefs.setLong(entry.getKey(), (Long) val);
                } else if (val instanceof Boolean) {
                    mPrefs.setBool(entry.getKey(), (Boolean) val);
                } else if (val instanceof Integer) {
                    mPrefs.setNum(entry.getKey(), (Integer) val);
                } else {
                    mPrefs.setString(entry.getKey(), val.toString());
                }
            }

            String fileName = mOldDynamicConfigSharedPrefsName;
            if (!getSharedPrefsFile(fileName).delete()) {
                Log.e(TAG, "Could not delete shared preferences file " + fileName);
            }
            Log.i(TAG, "Done Migrating Dynamic Config to new model.");
        }
    }

    /**
     * Returns the shared preferences file with the given name.
     *
     * @return shared preferences file.
     */
    File getSharedPrefsFile(String fileName) {
        return FileHelpers.getSharedPrefsFile(mContext, fileName);
    }
}
