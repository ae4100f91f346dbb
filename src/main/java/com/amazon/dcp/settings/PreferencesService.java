package com.amazon.dcp.settings;

import android.content.Intent;
import android.util.Log;

import com.amazon.dcp.framework.AmazonIntentService;

/**
 * A service that receives preference values through intents and writes them to
 * DynamicConfigPreferences.
 */
public class PreferencesService extends AmazonIntentService {
    /**
     * Constructor for the PreferencesService.
     */
    public PreferencesService() {
        super(TAG);
    }
    
    /**
     * On creating the Service, set the preferences to which will be acted
     * upon.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Store our preferences in DynamicConfigPreferences
        mPreferences = new DynamicConfigPreferences(this);
    }
    
    /**
     * Called for every Intent delivered to this service.
     */
    @Override
    protected void protectedOnHandleIntent(Intent intent) {
        if (ACTION.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA_PREFERENCE_KEY);
            String value = intent.getStringExtra(EXTRA_PREFERENCE_VALUE);
            if (key == null) {
                Log.e(TAG, "Invalid request; no key specified");
            } else if (value == null) {
                Log.i(TAG, String.format("Deleting preference %s", key));
                mPreferences.removeValue(key);
            } else {
                Log.i(TAG, String.format("Setting preference %s = %s", key, value));
                mPreferences.setString(key, value);
            }
        } else {
            Log.e(TAG, String.format("Unexpected intent: %s", intent.toString()));
        }
    }
    
    private static final String TAG = PreferencesService.class.getName();
    static final String ACTION = "com.amazon.dcp.action.SET_PREFERENCES";
    static final String EXTRA_PREFERENCE_KEY = "com.amazon.dcp.extra.PREFERENCE_KEY";
    static final String EXTRA_PREFERENCE_VALUE = "com.amazon.dcp.extra.PREFERENCE_VALUE";
    private DynamicConfigPreferences mPreferences;
}
