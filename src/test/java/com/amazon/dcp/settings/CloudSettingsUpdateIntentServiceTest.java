/*
 * Tests the cloud settings download. An account-added broadcast starts
 * CloudSettingsUpdateIntentService. The service fetches a text file of key=value lines from a
 * LoopbackWebServer, whose URL is stored in the cloud_settings_url setting. It writes the lines
 * into the settings provider, sets the fetched flag and counts a success metric. Failing responses
 * are retried and then reported as a CloudSettingsUpdateException. Each test instance gets its own
 * server, which is closed after the test.
 */
package com.amazon.dcp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.amazon.dcp.metrics.InMemoryMetricsCollector;
import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.dcp.metrics.MetricsCollectorHolder;
import com.amazon.dcp.metrics.MetricsComponent;

import loopback.LoopbackWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CloudSettingsUpdateIntentServiceTest {
    static final String ACTION = "com.amazon.dcp.settings.action.ACTION_UPDATE_CLOUD_SETTINGS";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LoopbackWebServer server = startServer();

    /**
     * A field initializer cannot throw the checked IOException through the implicit constructor,
     * so it is rethrown as an AssertionError, which fails the test.
     */
    private static LoopbackWebServer startServer() {
        try {
            return new LoopbackWebServer();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Points the app's cloud_settings_url setting at the loopback server. */
    static void pointSettingsUrlAt(Application app, LoopbackWebServer server) {
        // The URL setting is read through the settings cache, so settle() runs before the value is
        // used. DynamicConfigMessageHandlerTest also uses this helper.
        new DynamicConfigPreferences(app).setString("cloud_settings_url", server.url("/settings.txt"));
        SettingsProviderTest.settle();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void accountAddedDownloadsTheSettingsIntoTheProvider() {
        // The first line targets the device namespace, and the second line has no namespace
        // prefix.
        server.respond("GET", "/settings.txt", 200, "-device-/battery_buffer=7\nsettings_test_key=value\n");
        pointSettingsUrlAt(app, server);
        InMemoryMetricsCollector metrics = (InMemoryMetricsCollector) MetricsCollectorHolder.getInstance(app);
        MetricIdentifier success = new MetricsComponent("Settings", app)
                .generateMetric(MetricIdentifier.Level.INFO, "CloudSettingsUpdateSuccess");
        // The metrics collector is shared, so the counter is read before the run and only the
        // increase of one is asserted.
        int before = metrics.getCounterValue(success, "counter");

        // The broadcast is sent with the account-changed permission.
        app.sendBroadcast(new Intent("com.amazon.dcp.sso.action.account.added"),
                "com.amazon.dcp.sso.permission.account.changed");
        ShadowLooper.idleMainLooper();
        Intent started = null;
        // The loop keeps the last started service with the update action, ignoring any other
        // services the broadcast started.
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (ACTION.equals(i.getAction())) {
                started = i;
            }
        }
        // The manifest must route the action to this service before it is run on its worker
        // thread.
        assertEquals(CloudSettingsUpdateIntentService.class.getName(),
                app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        ServiceRunner.run(CloudSettingsUpdateIntentService.class, started);
        SettingsProviderTest.settle();

        // The download has to ask for an uncached copy.
        assertEquals("no-cache", server.lastRequest().header("Cache-Control"));
        // The downloaded 7 must replace the reader's default of 5; the plain key and the fetched
        // flag must also be stored.
        assertEquals(7, new SettingLong("battery_buffer", 5).getValue());
        assertEquals("value", new SettingString("settings_test_key", null).getValue());
        assertEquals(true, new SettingBoolean(CloudSettingsUpdater.CLOUD_SETTINGS_FETCHED_KEY, false).getValue());
        assertEquals(before + 1, metrics.getCounterValue(success, "counter"));
    }

    @Test
    public void errorResponsesAreRetriedThenReported() {
        server.respond("GET", "/settings.txt", 503, "busy");
        pointSettingsUrlAt(app, server);
        try {
            // The server always answers 503, and with these constructor arguments the updater
            // makes four requests before throwing.
            new CloudSettingsUpdater(app, 1, 2).updateSettings();
            fail();
        } catch (CloudSettingsUpdateException e) {
            // The exception carries the ErrorResponse reason and the 503 code.
            assertEquals(SettingsMetrics.CloudSettingsUpdateFailureReason.ErrorResponse, e.getFailure());
            assertEquals(503, e.getResponseCode());
        }
        assertEquals(4, server.requests().size());
    }
}
