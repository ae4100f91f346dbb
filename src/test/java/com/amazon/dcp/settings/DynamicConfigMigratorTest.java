/*
 * Tests that DynamicConfigMigrator moves the old dynamic_config shared preferences into the
 * settings provider and then deletes the old file. The stored long, boolean, int and string values
 * must come back through typed Setting readers, each given a default that differs from the stored
 * value.
 */
package com.amazon.dcp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import com.amazon.dcp.framework.FileHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DynamicConfigMigratorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void movesTheOldStoreIntoTheProviderAndDeletesIt() {
        // The string's key carries the -device- prefix, so it lands in the device namespace. It is
        // still found by a reader that asks for plain m_str.
        app.getSharedPreferences("dynamic_config", Context.MODE_PRIVATE).edit()
                .putLong("m_long", 5L).putBoolean("m_bool", true).putInt("m_int", 3)
                .putString("-device-/m_str", "s").commit();

        new DynamicConfigMigrator(app).migrate();
        SettingsProviderTest.settle();

        assertEquals(5L, new SettingLong("m_long", 0).getValue());
        assertEquals(true, new SettingBoolean("m_bool", false).getValue());
        assertEquals(3, new SettingInteger("m_int", 0).getValue());
        assertEquals("s", new SettingString("m_str", null).getValue());
        // After migration the old preferences file itself must be gone, not just emptied.
        assertFalse(FileHelpers.getSharedPrefsFile(app, "dynamic_config").exists());
    }
}
