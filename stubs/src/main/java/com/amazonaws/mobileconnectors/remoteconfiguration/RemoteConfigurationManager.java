// Stand-in for com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager
// (AWS remote configuration SDK, can't be had): members the app calls only. A sync POSTs the app id
// and attributes as JSON to the endpoint named by the system property "remoteconfig.endpoint" (a
// run points it at the loopback web stand-in on 127.0.0.1) and keeps the JSON answer as the local
// configuration: 200 -> modified/unmodified, 429 -> throttle, anything else or no endpoint -> failure.
// createOrGet gives the one manager kept per app id.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteConfigurationManager {
    private static final Map<String, RemoteConfigurationManager> MANAGERS = new ConcurrentHashMap<>();
    private final String mAppId;
    private final JSONObject mAttributes = new JSONObject();
    private volatile String mJson = "{}";
    private final Configuration mConfiguration = new Configuration() {
        public JSONObject getAsJsonObject() {
            try {
                return new JSONObject(mJson);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        public String getAsJsonString() {
            return mJson;
        }
    };

    private RemoteConfigurationManager(String appId) {
        mAppId = appId;
    }

    public static Builder forAppId(Context context, String appId) {
        return new Builder(appId);
    }

    public Attributes openAttributes() {
        return new Attributes() {
            public Attributes addAttribute(String name, String value) {
                return put(name, value);
            }

            public Attributes addAttribute(String name, Number value) {
                return put(name, value);
            }

            private Attributes put(String name, Object value) {
                try {
                    mAttributes.put(name, value == null ? JSONObject.NULL : value);
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
                return this;
            }
        };
    }

    public Configuration openConfiguration() {
        return mConfiguration;
    }

    /**
     * Runs the whole exchange on the calling thread and reports through the callback before
     * returning; a missing endpoint, a status other than 200 or 429, an I/O error or an answer
     * that is not a JSON object all go to onFailure.
     */
    public void sync(ConfigurationSyncCallback callback) {
        String endpoint = System.getProperty("remoteconfig.endpoint");
        try {
            if (endpoint == null) {
                throw new IllegalStateException("No remote configuration endpoint");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            byte[] body = new JSONObject().put("appId", mAppId).put("attributes", mAttributes).toString().getBytes("UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int status = conn.getResponseCode();
            if (status == 429) {
                callback.onThrottle();
                return;
            }
            if (status != 200) {
                throw new IllegalStateException("Remote configuration answered " + status);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                answer.write(buf, 0, n);
            }
            in.close();
            String json = answer.toString("UTF-8");
            new JSONObject(json);
            // Modified means the answer text differs from the stored text character for character,
            // so the same JSON with other spacing or key order counts as modified.
            boolean modified = !json.equals(mJson);
            mJson = json;
            if (modified) {
                callback.onConfigurationModified(mConfiguration);
            } else {
                callback.onConfigurationUnmodified(mConfiguration);
            }
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    public static class Builder {
        private final String mAppId;

        Builder(String appId) {
            mAppId = appId;
        }

        public RemoteConfigurationManager createOrGet() {
            return MANAGERS.computeIfAbsent(mAppId, RemoteConfigurationManager::new);
        }
    }
}
