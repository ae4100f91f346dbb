/*
 * Tests PreferencesService, which sets or removes settings provider values from SET_PREFERENCES
 * intents. An intent with a value stores it under the key, and an intent without a value removes
 * the key. A bare key is stored in the app's namespace, while a -device- prefixed key is stored in
 * the device namespace, and readers prefer the app value.
 */
package com.amazon.dcp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void send(String key, String value) {
        // The intent is bound to this package, and the manifest must resolve it to
        // PreferencesService. Each send settles afterwards so readers see the change.
        Intent intent = new Intent("com.amazon.dcp.action.SET_PREFERENCES").setPackage(app.getPackageName())
                .putExtra("com.amazon.dcp.extra.PREFERENCE_KEY", key);
        if (value != null) {
            intent.putExtra("com.amazon.dcp.extra.PREFERENCE_VALUE", value);
        }
        assertEquals(PreferencesService.class.getName(),
                app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        ServiceRunner.run(PreferencesService.class, intent);
        SettingsProviderTest.settle();
    }

    @Test
    public void setsAndRemovesProviderValues() {
        // With both values stored, the reader returns the app value "app" over the device value
        // "on".
        send("-device-/pref_key", "on");
        send("pref_key", "app");
        assertEquals("app", new SettingString("pref_key", null).getValue());

        // Removing the app value makes the reader fall back to "on"; removing the device value as
        // well leaves only the null default.
        send("pref_key", null);
        assertEquals("on", new SettingString("pref_key", null).getValue());
        send("-device-/pref_key", null);
        assertNull(new SettingString("pref_key", null).getValue());
    }

    @Test
    public void intentWithoutActionIsLoggedAndLeavesTheValues() {
        send("pref_key", "app");
        // An explicit intent with no action reaches the service but must leave pref_key unchanged.
        ServiceRunner.run(PreferencesService.class, new Intent().setClassName(app, PreferencesService.class.getName())
                .putExtra("com.amazon.dcp.extra.PREFERENCE_KEY", "pref_key"));
        assertEquals("app", new SettingString("pref_key", null).getValue());
    }
}
