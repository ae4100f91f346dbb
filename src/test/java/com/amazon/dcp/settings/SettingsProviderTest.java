/*
 * Tests SettingsProvider: values written through its content URI, per-namespace reads, package
 * checks, rollback of a bad bulk insert, and a defaults database. A namespace is either the app's
 * package name or -device-. Setting readers look up a key in the app's namespace first and fall
 * back to -device-, then to their default. settle() is shared with the other settings tests so
 * cached readers see provider changes.
 */
package com.amazon.dcp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.amazon.dcp.SettingStringFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri base = SettingsContract.VALUES_CONTENT_URI;

    /**
     * Builds one row's column values; a null value is allowed here so tests can send rows the
     * provider rejects.
     */
    static ContentValues row(String namespace, String key, String value) {
        ContentValues v = new ContentValues();
        v.put("namespace", namespace);
        v.put("key", key);
        v.put("value", value);
        return v;
    }

    /** Lets the cache take the provider's change broadcast and reread. */
    static void settle() {
        // Idling the main looper delivers the provider's change notification, and waiting for the
        // pending sync lets the cache finish rereading.
        ShadowLooper.idleMainLooper();
        SettingsCache.getInstance().waitForPendingSync();
    }

    /**
     * Lists a namespace as "key=value;" pairs in the cursor's order; an empty namespace gives an
     * empty string.
     */
    private String rows(String namespace) {
        StringBuilder out = new StringBuilder();
        Cursor c = resolver.query(Uri.withAppendedPath(base, namespace), new String[] {"key", "value"}, null, null, null);
        while (c.moveToNext()) {
            out.append(c.getString(0)).append('=').append(c.getString(1)).append(';');
        }
        c.close();
        return out.toString();
    }

    @Test
    public void writesReachTheSettingReadersAndDeletesRemove() {
        String pkg = app.getPackageName();
        // Before any rows exist, the reader returns its default "a".
        assertEquals("a", new SettingStringFactory().create("k", "a").getValue());
        resolver.bulkInsert(base, new ContentValues[] {row(pkg, "k", "1"), row("-device-", "d", "2")});
        // A single insert returns the row's URI in the form base/namespace/key.
        assertEquals(Uri.parse(base + "/-device-/k"), resolver.insert(base, row("-device-", "k", "dev")));
        settle();

        // The app's namespace holds only k=1; the device rows stay in their own namespace.
        assertEquals("k=1;", rows(pkg));
        // k exists in both namespaces, and the app's "1" wins over the device's "dev".
        assertEquals("1", new SettingStringFactory().create("k", "a").getValue());
        assertEquals(2, new SettingInteger("d", 0).getValue());

        // Deleting the app row removes one row; the reader then falls back to the device value
        // "dev".
        assertEquals(1, resolver.delete(Uri.parse(base + "/" + pkg + "/k"), null, null));
        settle();
        assertEquals("", rows(pkg));
        assertEquals("dev", new SettingString("k", "a").getValue());
    }

    @Test
    public void anotherPackagesNamespaceIsRefusedAndBadRowsRollBack() {
        try {
            // Reading another package's namespace must throw a SecurityException whose message
            // starts with ACCESS DENIED.
            rows("com.example.other");
            fail();
        } catch (SecurityException expected) {
            assertTrue(expected.getMessage().startsWith("ACCESS DENIED"));
        }
        try {
            // The second row has a null value, which throws; "ok" must not be stored either, so
            // the batch is applied all or nothing.
            resolver.bulkInsert(base, new ContentValues[] {row("-device-", "ok", "1"), row("-device-", "bad", null)});
            fail();
        } catch (IllegalArgumentException expected) {
            assertFalse(rows("-device-").contains("ok="));
        }
    }

    @Test
    public void deviceDefaultsComeFirstAndAppValuesOverrideThem() {
        final File defaults = new File(app.getFilesDir(), "defaults.db");
        // A defaults database with the provider's own table layout is written to the files
        // directory before the provider is registered.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(defaults, null);
        db.execSQL(SettingsProvider.CREATE_TABLE_SETTINGS);
        db.execSQL("INSERT INTO settings VALUES ('-device-', 'x', 'default'), ('-device-', 'y', 'default')");
        db.close();
        Robolectric.setupContentProvider(WithDefaults.class, SettingsContract.AUTHORITY);
        resolver.insert(base, row("-device-", "x", "own"));

        // Default rows are listed before the provider's own rows, even when a key appears in both.
        assertEquals("x=default;y=default;x=own;", rows("-device-"));
        settle();
        // The provider's own x overrides the default, while y, which only exists in the defaults,
        // still reads "default".
        assertEquals("own", new SettingString("x", null).getValue());
        assertEquals("default", new SettingString("y", null).getValue());
    }

    /** The provider with its defaults database where a test can put one. */
    public static class WithDefaults extends SettingsProvider {
        @Override
        String getDefaultsDbPath() {
            // The test creates this same file before calling setupContentProvider.
            return new File(getContext().getFilesDir(), "defaults.db").getPath();
        }
    }
}
