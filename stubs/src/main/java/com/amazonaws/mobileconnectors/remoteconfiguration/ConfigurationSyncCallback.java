// Stand-in for com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback
// (AWS remote configuration SDK, can't be had): members the app calls only.
package com.amazonaws.mobileconnectors.remoteconfiguration;

public interface ConfigurationSyncCallback {
    void onConfigurationModified(Configuration configuration);
    void onConfigurationUnmodified(Configuration configuration);
    void onThrottle();
    void onFailure(Exception e);
}
