/*
 * Checks how new DropBox entries become per-entry gzip cache files under upload_cache. Each test
 * resets the holders and stores a LastEntryTime in the collector's preferences to mark what is
 * already cached. It then adds entries through the Robolectric DropBox shadow and builds the
 * metric sources, which collect the entries as a side effect, and matches the resulting file
 * names. Each name holds the DropBox tag, a name its parser takes from the entry text, a version,
 * a timestamp, a hex field and fixed suffixes.
 */
package com.amazon.dcp.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.DropBoxManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DropBoxEntryCollectorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The DropBox, with entries up to the given time already cached. */
    private DropBoxManager dropBoxCachedUpTo(long time) throws Exception {
        // Clearing the holders first gives each test a fresh database and collector, so nothing
        // from an earlier test carries over.
        MetricsTestSupport.resetHolders();
        app.getSharedPreferences(DropBoxEntryCollector.DROP_BOX_SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putLong("LastEntryTime", time).commit();
        return (DropBoxManager) app.getSystemService(Context.DROPBOX_SERVICE);
    }

    /** Builds the device's metric sources, which caches the new entries, and names the cache files. */
    private String[] cacheFileNames() throws Exception {
        // The returned sources are ignored; only the caching done while building them matters
        // here.
        new OtterUploadEventUploadSourceFactory(app).getMetricSources("key");
        return new File(app.getCacheDir(), "upload_cache").list();
    }

    /** Before the device's metric sources are built, each new DropBox entry becomes its own cache file, named by its parser. */
    @Test
    public void newEntriesBecomeNamedCacheFiles() throws Exception {
        DropBoxManager dropBox = dropBoxCachedUpTo(1000L);
        // At time 500 this entry is older than the stored 1000, so it is skipped: four entries go
        // in and three files come out.
        shadowOf(dropBox).addData("system_app_anr", 500L, ("Package: com.old v1\n").getBytes());
        shadowOf(dropBox).addData("system_app_anr", 2000L, ("Process: com.example.app\nPackage: com.example.app v12\nSubject: Input timeout\n").getBytes());
        shadowOf(dropBox).addData("data_app_crash", 3000L, ("Process: x\njava.lang.IllegalStateException\n\tat com.amazon.example.Reader.open(Reader.java:1)\n").getBytes());
        shadowOf(dropBox).addData("SYSTEM_TOMBSTONE", 4000L, ("pid: 12, tid: 12  >>> /system/bin/mediaserver <<<\n#00  pc 0001  /system/lib/libc.so\n").getBytes());

        String[] names = cacheFileNames();
        // list() has no set order; sorted in ASCII order, the upper-case SYSTEM_TOMBSTONE name
        // comes before data_app_crash and system_app_anr.
        Arrays.sort(names);
        assertEquals(Arrays.toString(names), 3, names.length);
        // The tombstone's process path /system/bin/mediaserver becomes _system_bin_mediaserver,
        // and with no version in the text it gets v0.
        assertTrue(names[0], names[0].matches("DropBox\\.SYSTEM_TOMBSTONE\\._system_bin_mediaserver\\.v0\\.\\d{8}T\\d{6}\\.[0-9a-f]+\\.sv0\\.p1\\.a0\\.det\\.gz"));
        // The crash is named by the package of the class in its first "at" stack frame, without
        // the Reader.open part.
        assertTrue(names[1], names[1].matches("DropBox\\.data_app_crash\\.com\\.amazon\\.example\\.v0\\.\\d{8}T\\d{6}\\.[0-9a-f]+\\.sv0\\.p1\\.a0\\.det\\.gz"));
        // The line "Package: com.example.app v12" gives both the name and the version v12.
        assertTrue(names[2], names[2].matches("DropBox\\.system_app_anr\\.com\\.example\\.app\\.v12\\.\\d{8}T\\d{6}\\.[0-9a-f]+\\.sv0\\.p1\\.a0\\.det\\.gz"));
    }

    /** A tombstone whose stack runs through a known library is named with that cause. */
    @Test
    public void tombstoneNamesTheLibraryThatCrashed() throws Exception {
        DropBoxManager dropBox = dropBoxCachedUpTo(1000L);
        shadowOf(dropBox).addData("SYSTEM_TOMBSTONE", 2000L, ("pid: 3, tid: 3  >>> com.android.browser <<<\n"
                + "#00  pc 00008dd4  /system/lib/libwebcore.so\n").getBytes());

        String[] names = cacheFileNames();
        assertEquals(Arrays.toString(names), 1, names.length);
        // The frame in libwebcore.so adds the [WebKit] cause right after the process name, which
        // keeps its dots.
        assertTrue(names[0], names[0].startsWith("DropBox.SYSTEM_TOMBSTONE.com.android.browser[WebKit]."));
    }

    /** A system app's crash is cached on a release build too. */
    @Test
    public void systemAppCrashIsCachedOnReleaseBuilds() throws Exception {
        ShadowBuild.setType("user");
        DropBoxManager dropBox = dropBoxCachedUpTo(1000L);
        shadowOf(dropBox).addData("system_app_crash", 2000L, ("Process: com.android.settings\njava.lang.NullPointerException\n").getBytes());

        String[] names = cacheFileNames();
        assertEquals(Arrays.toString(names), 1, names.length);
        assertTrue(names[0], names[0].startsWith("DropBox.system_app_crash."));
    }
}
