/*
 * Re-applies dynamic configuration after changes. The nested receiver turns each change broadcast
 * into a start of this service and copies over the changed-keys array. The service then runs
 * onKeyChanged once per key. Only the key internal.test.trust.ssl.hosts has an effect: when it
 * changes, or when the key is unknown (null), its boolean is read, defaulting to false, and handed
 * to SSLConfiguration, which swaps the process-wide HTTPS defaults. loadDynamicConfigOptions runs
 * the same path for every option at once.
 */
package com.amazon.dcp.config;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.dcp.framework.AmazonIntentService;

/**
 * This service is started when a {@link DynamicConfigOptionsChangedReceiver}
 * gets a {@link DynamicConfigPreferences#ACTION_DYNAMIC_CONFIG_VALUE_CHANGED}.
 */
public class DynamicConfigOptionsChangedService extends AmazonIntentService {
    public static final String DYN_CONFIG_KEY_TEST_TRUST_ALL_SSL_HOSTS = "internal.test.trust.ssl.hosts";
    private static final String TAG = DynamicConfigOptionsChangedService.class.getName();

    /**
     * Receives updates from {@link DynamicConfigPreferences#ACTION_DYNAMIC_CONFIG_VALUE_CHANGED}
     * and forwards them to {@link DynamicConfigOptionsChangedService}
     */
    public static class DynamicConfigOptionsChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (DynamicConfigPreferences.ACTION_DYNAMIC_CONFIG_VALUE_CHANGED.equals(action)) {
                final Intent serviceIntent = new Intent();
                // An explicit component makes the intent reach only this service. The copied extra
                // can be null, for example for the broadcast the preference activity sends on
                // pause, which carries no keys.
                serviceIntent.setComponent(new ComponentName(context, DynamicConfigOptionsChangedService.class));
                serviceIntent.putExtra(DynamicConfigPreferences.EXTRA_KEYS_CHANGED, intent.getStringArrayExtra(DynamicConfigPreferences.EXTRA_KEYS_CHANGED));
                context.startService(serviceIntent);
            } else {
                Log.e(TAG, String.format("Cannot handle intent action %s", action));
            }
        }
    }

    public DynamicConfigOptionsChangedService() {
        super(DynamicConfigOptionsChangedService.class.getSimpleName());
    }

    @Override
    protected void protectedOnHandleIntent(final Intent intent) {
        final String[] keysChanged = intent.getStringArrayExtra(DynamicConfigPreferences.EXTRA_KEYS_CHANGED);

        // A null array means the changed keys are unknown, so null is passed on to mean "re-check
        // every option".
        if (keysChanged == null) {
            onKeyChanged(this, null);
        } else {
            for (final String key : keysChanged) {
                onKeyChanged(this, key);
            }
        }
    }

    /**
     * Load up all of the dynamic config options by triggering a 'notify' for all of them.
     * @param context   Application context to use to read the options.
     */
    public static void loadDynamicConfigOptions(final Context context) {
        onKeyChanged(context, null);
    }

    private static void onKeyChanged(final Context context, final String key) {
        final DynamicConfigPreferences preferences = new DynamicConfigPreferences(context);

        // Example: a key of "internal.test.trust.ssl.hosts" or null triggers the update; any other
        // key, such as "foo", does nothing.
        final boolean triggered = (key == null) || (DYN_CONFIG_KEY_TEST_TRUST_ALL_SSL_HOSTS.equals(key));
        if (triggered) {
            // A missing value, or anything other than "true" or "false" ignoring case, yields
            // false, which restores the platform's original verifier and socket factory.
            final boolean doTrustAll = preferences.getBool(
                    DYN_CONFIG_KEY_TEST_TRUST_ALL_SSL_HOSTS,
                    false);
            SSLConfiguration sslConfiguration = new SSLConfiguration();
            sslConfiguration.toggleTrustSSLHosts(doTrustAll);
        }
    }
}
