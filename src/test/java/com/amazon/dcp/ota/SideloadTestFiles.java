package com.amazon.dcp.ota;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.os.Looper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.dcp.settings.SettingsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** Update zips for the sideload tests, a device at build 100 with a full battery, and settings. */
final class SideloadTestFiles {
    private SideloadTestFiles() {
    }

    /** The device's media provider: records the paths whose rows are deleted. */
    static class MediaProvider extends ContentProvider {
        final List<String> mDeleted = new ArrayList<String>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            mDeleted.add(selectionArgs[0]);
            return 1;
        }
    }

    static void setting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("namespace", SettingsContract.DEVICE_GLOBAL_NAMESPACE);
        values.put("key", key);
        values.put("value", value);
        RuntimeEnvironment.getApplication().getContentResolver().insert(SettingsContract.VALUES_CONTENT_URI, values);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        SettingsCache.getInstance().waitForPendingSync();
    }

    /** Sets the device up and returns its media provider. */
    static MediaProvider device() {
        ShadowSystemProperties.override("ro.build.version.number", "100");
        ShadowRecoverySystem.reset();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        return Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** An OS update for this device at the given build number, with an optional check-binary script. */
    static File update(File file, int buildNumber, String checkScript) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("system/build.prop"));
            zip.write(("ro.build.version.number=" + buildNumber + "\nro.build.tags=" + new DeviceInfo().getSignatureType()
                    + "-keys\nro.product.device=" + Build.DEVICE + "\nro.build.type=user\n").getBytes());
            if (checkScript != null) {
                zip.putNextEntry(new ZipEntry("META-INF/com/amazon/android/check-binary"));
                zip.write(("#!/bin/sh\n" + checkScript + "\n").getBytes());
            }
        }
        return file;
    }
}
