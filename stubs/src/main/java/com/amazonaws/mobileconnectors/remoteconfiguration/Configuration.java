// Stand-in for com.amazonaws.mobileconnectors.remoteconfiguration.Configuration (AWS remote
// configuration SDK, can't be had): members the app calls only.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import org.json.JSONObject;

public interface Configuration {
    JSONObject getAsJsonObject();
    String getAsJsonString();
}
