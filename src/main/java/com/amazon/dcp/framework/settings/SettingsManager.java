package com.amazon.dcp.framework.settings;

import amazon.os.Build;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;
import com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Class that handles updating and retrieving device settings.
 * The settings are kept in the Arcus portal in AWS.
 * Note: For all methods that take a default value, if the key is not present in the Arcus settings,
 * then the supplied default value will be returned.
 */
public class SettingsManager {
    private static final String TAG = SettingsManager.class.getName();

    private static final long TWELVE_HOURS = TimeUnit.HOURS.toMillis(12L);
    /**
     * Zero has two roles: it is stored as the last check time to force a retry, and elapsed time
     * below it means the stored time lies in the future.
     */
    private static final long FORCE_RETRY_CHECK_TIME = 0L;

    private static final String ARCUS_ID = "arn:aws:remote-config:us-west-2:000000000000:appConfig:PLACEHOLDER";
    private static final String DSN_ATTRIBUTE_KEY = "dsn";
    private static final String DEVICE_ATTRIBUTE_KEY = "device";
    private static final String BUILD_VERSION_KEY = "build_version";

    private final RemoteConfigurationManager mManager;
    private final ArcusSyncPersistence mArcusSyncPersistence;

    public SettingsManager(Context context) {
        final DeviceInfo mDeviceInfo = new DeviceInfo();
        mArcusSyncPersistence = new ArcusSyncPersistence(context);
        mManager = RemoteConfigurationManager.forAppId(context, ARCUS_ID).createOrGet();
        // Attributes are added at construction, so they are in place before the first sync.
        mManager.openAttributes().addAttribute(DSN_ATTRIBUTE_KEY, Build.SERIAL);
        mManager.openAttributes().addAttribute(DEVICE_ATTRIBUTE_KEY, Build.DEVICE);
        mManager.openAttributes().addAttribute(BUILD_VERSION_KEY, mDeviceInfo.getBuildNumber());
    }

    /**
     * Query Arcus and download any updated config.  If we have synced within the past 12
     * hours, then we will skip querying Arcus.  The callback will be called regardless of whether
     * or not the synch was attempted.
     * @param callback callback for the status of the synch.
     */
    public void maybeSyncArcusConfig(ArcusSyncCallback callback) {
        if (hasSyncIntervalPassed(TWELVE_HOURS)) {
            Log.i(TAG, "Querying Arcus for updated configuration");
            // Recorded before the request, so calls in the next 12 hours skip syncing even while
            // this one is pending. The throttle and failure handlers reset it.
            mArcusSyncPersistence.setLastCheckTime(System.currentTimeMillis());
            mManager.sync(getConfigurationSyncCallback(callback));
        } else {
            Log.i(TAG, "Not syncing Arcus config; not enough time since last sync");
            callback.syncComplete(false);
        }
    }

    /**
     * Retrieve a boolean value from Arcus for a given key.
     * @param defaultValue default value to use if key is not present.
     * @return the value in Arcus for the given key or defaultValue if no key present.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Configuration configuration = mManager.openConfiguration();
        JSONObject jsonConfig = configuration.getAsJsonObject();
        // Reads the configuration held locally, with no network call. A key that is missing or not
        // a boolean yields defaultValue.
        return jsonConfig.optBoolean(key, defaultValue);
    }

    /**
     * Negative elapsed time, as after the clock is set back, counts as passed. Example: stored
     * 1,000 and now 43,201,000 give 43,200,000 ms, exactly 12 hours, so the interval has passed.
     */
    boolean hasSyncIntervalPassed(long interval) {
        final long timeSinceLastCheck = System.currentTimeMillis() - mArcusSyncPersistence.getLastCheckTime();
        return timeSinceLastCheck < FORCE_RETRY_CHECK_TIME || timeSinceLastCheck >= interval;
    }

    private ConfigurationSyncCallback getConfigurationSyncCallback(final ArcusSyncCallback callback) {
        return new ConfigurationSyncCallback() {
            @Override
            public void onConfigurationModified(Configuration syncedConfiguration) {
                Log.i(TAG, "Arcus callback, onConfigModified " + syncedConfiguration.getAsJsonString());
                callback.syncComplete(true);
            }

            @Override
            public void onConfigurationUnmodified(Configuration syncedConfiguration) {
                Log.i(TAG, "Arcus callback, onConfigUnmodified " + syncedConfiguration.getAsJsonString());
                // An unmodified config still reports true, since the sync itself succeeded.
                callback.syncComplete(true);
            }

            @Override
            public void onThrottle() {
                Log.w(TAG, "Arcus callback, onThrottle");
                // Resetting to zero makes the next maybeSyncArcusConfig call query again instead
                // of waiting 12 hours.
                mArcusSyncPersistence.setLastCheckTime(FORCE_RETRY_CHECK_TIME);
                callback.syncComplete(false);
            }

            @Override
            public void onFailure(Exception e) {
                Log.w(TAG, "Arcus callback, onFailure");
                mArcusSyncPersistence.setLastCheckTime(FORCE_RETRY_CHECK_TIME);
                callback.syncComplete(false);
            }
        };
    }

    /**
     * Interface to notify clients of the status of the Arcus synch.
     */
    public interface ArcusSyncCallback {
        /**
         * Called when the synch completes.
         * @param updatesReceived true if the sync with Arcus succeeded, otherwise false.
         */
        void syncComplete(boolean updatesReceived);
    }
}
