/*
 * Tests that DynamicConfigPreferenceActivity shows values from the settings provider and writes
 * edits back when paused. A URL is stored first, shown in its EditTextPreference, edited, and read
 * back from the provider after pause.
 */
package com.amazon.dcp.settings;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DynamicConfigPreferenceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * findPreference on a PreferenceActivity is deprecated, so the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    @Test
    public void showsProviderValuesAndWritesEditsBackOnPause() {
        new DynamicConfigPreferences(app).setString("cloud_settings_url", "http://127.0.0.1:1/a");
        SettingsProviderTest.settle();

        ActivityController<DynamicConfigPreferenceActivity> screen =
                Robolectric.buildActivity(DynamicConfigPreferenceActivity.class).setup();
        EditTextPreference url = (EditTextPreference) screen.get().findPreference("cloud_settings_url");
        assertEquals("http://127.0.0.1:1/a", url.getText());

        // Setting the text alone is not enough; pausing the screen is what writes the edit back to
        // the provider, which the reader sees after settle().
        url.setText("http://127.0.0.1:1/b");
        screen.pause();
        SettingsProviderTest.settle();
        assertEquals("http://127.0.0.1:1/b", new SettingString("cloud_settings_url", null).getValue());
    }
}
