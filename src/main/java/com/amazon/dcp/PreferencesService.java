/*
 * Handles intents that set or delete one dynamic configuration value. An intent with the
 * set-preferences action and a key extra either stores the value extra under that key or, when no
 * value extra is present, removes the key. Writes go through a DynamicConfigPreferences created in
 * onCreate, which also broadcasts each changed key to listeners.
 */
package com.amazon.dcp;

import android.content.Intent;
import android.util.Log;

import com.amazon.dcp.config.DynamicConfigPreferences;
import com.amazon.dcp.framework.AmazonIntentService;

/**
 * Service to allow for editing mPreferences (which is how DCP operates config properties) remotely.
 */
public class PreferencesService extends AmazonIntentService {
    private static final String TAG = PreferencesService.class.getName();

    static final String ACTION = "com.amazon.dcp.action.SET_PREFERENCES";
    static final String EXTRA_PREFERENCE_KEY = "com.amazon.dcp.extra.PREFERENCE_KEY";
    static final String EXTRA_PREFERENCE_VALUE = "com.amazon.dcp.extra.PREFERENCE_VALUE";

    private DynamicConfigPreferences mPreferences;

    public PreferencesService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because a service's context is only attached
        // by the time onCreate runs.
        mPreferences = new DynamicConfigPreferences(this);
    }

    @Override
    protected void protectedOnHandleIntent(final Intent in) {
        String action = in.getAction();
        // An intent with no action falls through to the unexpected-intent log below.
        if (ACTION.equals(action)) {
            String key = in.getStringExtra(EXTRA_PREFERENCE_KEY);
            final String value = in.getStringExtra(EXTRA_PREFERENCE_VALUE);

            // A missing key rejects the whole request, so nothing is written or removed.
            if (key == null) {
                Log.e(TAG, "Invalid request; no key specified");
            } else {
                // An absent value extra reads as null, which this branch treats as a delete
                // request rather than storing null.
                if (value != null) {
                    Log.i(TAG, String.format("Setting preference %s = %s", key, value));
                    mPreferences.setString(key, value);
                } else {
                    Log.i(TAG, String.format("Deleting preference %s", key));
                    mPreferences.removeValue(key);
                }
            }
        } else {
            Log.e(TAG, String.format("Unexpected intent: %s", in.toString()));
        }
    }
}
