/*
 * Checks two things about the preference screen. It shows a value that was stored before it
 * opened. Pausing it starts DynamicConfigOptionsChangedService with no list of changed keys.
 */
package com.amazon.dcp.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DynamicConfigPreferenceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @SuppressWarnings("deprecation")
    @Test
    public void showsStoredValuesAndAnnouncesAllKeysOnPause() {
        new DynamicConfigPreferences(app).setString("dms.sub.auth.preprod", "true");
        ShadowLooper.idleMainLooper();
        // Drops the service start caused by the setString above, so the next started service read
        // later can only come from the pause.
        shadowOf(app).clearStartedServices();

        ActivityController<DynamicConfigPreferenceActivity> screen =
                Robolectric.buildActivity(DynamicConfigPreferenceActivity.class).setup();
        // findPreference is the deprecated PreferenceActivity lookup, which is why the method
        // suppresses deprecation warnings.
        ListPreference shown = (ListPreference) screen.get().findPreference("dms.sub.auth.preprod");
        assertEquals("true", shown.getValue());

        screen.pause();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DynamicConfigOptionsChangedService.class.getName(), started.getComponent().getClassName());
        // A missing key array stands for an announcement of all keys, as the test name states,
        // rather than of a named subset.
        assertNull(started.getStringArrayExtra(DynamicConfigPreferences.EXTRA_KEYS_CHANGED));
    }
}
