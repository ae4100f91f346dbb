/*
 * Tests SettingsManager's remote configuration sync against a local HTTP server. A successful sync
 * is not repeated on the next call, and its values can be read through another manager instance; a
 * failed sync is tried again. Each test gets a new server from the field initializer, which also
 * points the remoteconfig.endpoint system property at it. stop clears the property and closes the
 * server.
 */
package com.amazon.dcp.framework.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import loopback.LoopbackWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    /**
     * Collects each callback's updatesReceived flag in call order, so two calls print as a list
     * such as [true, false].
     */
    private final List<Boolean> results = new ArrayList<Boolean>();
    private final SettingsManager.ArcusSyncCallback callback = new SettingsManager.ArcusSyncCallback() {
        @Override
        public void syncComplete(boolean updatesReceived) {
            results.add(updatesReceived);
        }
    };
    private final LoopbackWebServer server = start();

    private static LoopbackWebServer start() {
        try {
            LoopbackWebServer server = new LoopbackWebServer();
            // Set before any SettingsManager is built, because field initializers run ahead of
            // each test method.
            System.setProperty("remoteconfig.endpoint", server.url("/arcus"));
            return server;
        } catch (java.io.IOException e) {
            // A field initializer cannot throw a checked exception, so the IOException becomes an
            // error that fails the test.
            throw new AssertionError(e);
        }
    }

    @After
    public void stop() {
        System.clearProperty("remoteconfig.endpoint");
        server.close();
    }

    @Test
    public void syncsOnceWithinTwelveHoursAndReadsTheSyncedConfiguration() throws Exception {
        server.respond("POST", "/arcus", 200, "{\"feature\":true}");
        SettingsManager manager = new SettingsManager(RuntimeEnvironment.getApplication());

        manager.maybeSyncArcusConfig(callback);
        manager.maybeSyncArcusConfig(callback);

        // The first call fetches and reports updates; the second falls within the twelve-hour
        // window and reports false without a request.
        assertEquals("[true, false]", results.toString());
        assertEquals(1, server.requests().size());
        JSONObject attributes = new JSONObject(server.lastRequest().bodyString()).getJSONObject("attributes");
        // The POST body's attributes object must hold the dsn, device and build_version keys.
        assertTrue(attributes.has("dsn") && attributes.has("device") && attributes.has("build_version"));
        // a second manager for the app reads what the first synced
        assertTrue(new SettingsManager(RuntimeEnvironment.getApplication()).getBoolean("feature", false));
    }

    @Test
    public void failedSyncIsRetriedOnTheNextCall() {
        server.respond("POST", "/arcus", 500, "");
        SettingsManager manager = new SettingsManager(RuntimeEnvironment.getApplication());

        manager.maybeSyncArcusConfig(callback);
        manager.maybeSyncArcusConfig(callback);

        // Both calls report false and the server saw two requests, so a 500 response does not
        // start the wait window.
        assertEquals("[false, false]", results.toString());
        assertEquals(2, server.requests().size());
        // The default true comes back, so nothing was stored from the failed response.
        assertTrue(manager.getBoolean("feature", true));
    }
}
