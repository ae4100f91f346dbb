/*
 * Starts a refresh of settings from the cloud in two ways. The nested receiver turns an
 * account-added broadcast into a start of this service with the update action. The service handles
 * that action, or a system restart, which delivers a null intent, by running one
 * CloudSettingsUpdater pass. Update failures are only logged, so the service finishes normally
 * either way.
 */
package com.amazon.dcp.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.dcp.framework.AmazonIntentService;

/**
 * This service downloads cloud settings from given URL and updates it to CloudConfig.
 */
public class CloudSettingsUpdateIntentService extends AmazonIntentService {

    /**
     * Static inner broadcast receiver which will listen to device registration event and update device settings.
     */
    public static class DeviceRegistrationListener extends BroadcastReceiver {
        private static final String TAG = DeviceRegistrationListener.class.getName();
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A null broadcast carries no action to check, so it is ignored.
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            if (ACCOUNT_ADDED_INTENT_ACTION.equals(action)) {
                Log.i(TAG, "Received account added intent " + intent.toString() );
                Intent updateSettingsIntent = new Intent(ACTION_UPDATE_CLOUD_SETTINGS);
                // Setting the package limits delivery of the update action to this app's own
                // package.
                updateSettingsIntent.setPackage(context.getPackageName());
                context.startService(updateSettingsIntent);
                
            }
        }
    }
    
    /**
     * Constructor for CloudSettingsUpdateIntentService.
     */
    public CloudSettingsUpdateIntentService() {
        super("CloudSettingsUpdateIntentService");
    }

    @Override
    protected void protectedOnHandleIntent(final Intent intent) {
        if (intent == null) {
            // A null intent means the service has been restarted by the system.
            Log.i(TAG, "Receive null intent, update settings because CloudSettingsUpdateIntentService has been restarted");
            updateSettings();
        } else {
            Log.i(TAG, "CloudSettingsUpdateIntentService received intent. " + intent.toString());
            String action = intent.getAction();
            // Any other action is logged and dropped without touching settings.
            if (ACTION_UPDATE_CLOUD_SETTINGS.equals(action)) {
                updateSettings();
            } else {
                Log.e(TAG, "CloudSettingsUpdateIntentService cannot process intent with action " + action);
            }
        }
    }

    private void updateSettings() {
        try {
            // A fresh updater is built for each request, so its retry counter and backoff waiter
            // start from zero; updateSettings retries internally before it throws.
            new CloudSettingsUpdater(this).updateSettings();
            Log.i(TAG, "Update settings from cloud was successful");
        } catch (CloudSettingsUpdateException e) {
            // The failure is not rethrown, so nothing is retried from here after the updater gives
            // up.
            Log.e(TAG, "Update settings from cloud failed");
        }
    }

    /**
     * The receiver builds its intent from this same constant, so the two always agree.
     */
    private static final String ACTION_UPDATE_CLOUD_SETTINGS = "com.amazon.dcp.settings.action.ACTION_UPDATE_CLOUD_SETTINGS";

    private static final String ACCOUNT_ADDED_INTENT_ACTION = "com.amazon.dcp.sso.action.account.added" ;
}
