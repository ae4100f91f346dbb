/*
 * Checks that storing the trust-SSL-hosts option through DynamicConfigPreferences leads to a start
 * of DynamicConfigOptionsChangedService. Running that service swaps the default HTTPS hostname
 * verifier, and storing false restores it. setAndForward drives the chain by hand. It writes the
 * value, lets queued main-thread work run, takes the service start the app recorded and runs that
 * service with the intent.
 */
package com.amazon.dcp.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.amazon.dcp.settings.ServiceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class DynamicConfigOptionsChangedServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent setAndForward(String value) {
        new DynamicConfigPreferences(app).setString("internal.test.trust.ssl.hosts", value);
        // Lets queued main-thread work run, so the service start is recorded before the next line
        // reads it.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        ServiceRunner.run(DynamicConfigOptionsChangedService.class, started);
        return started;
    }

    @Test
    public void storedSslOptionReachesTheSwitchThroughTheManifestReceiver() {
        // Captured first, so the later checks can tell an installed replacement from the platform
        // verifier.
        HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();

        // Uppercase TRUE still switches the verifier, and the start intent names only the one
        // changed key.
        Intent started = setAndForward("TRUE");
        assertEquals(DynamicConfigOptionsChangedService.class.getName(), started.getComponent().getClassName());
        assertArrayEquals(new String[] {"internal.test.trust.ssl.hosts"},
                started.getStringArrayExtra(DynamicConfigPreferences.EXTRA_KEYS_CHANGED));
        assertNotSame(platform, HttpsURLConnection.getDefaultHostnameVerifier());

        // Storing false must put back the very same instance that was captured above, not just
        // some verifier.
        setAndForward("false");
        assertSame(platform, HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
