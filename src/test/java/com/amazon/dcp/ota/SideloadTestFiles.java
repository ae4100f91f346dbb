/*
 * Static helpers for the sideload tests. device runs first: it fixes the build number at 100,
 * sends a sticky battery broadcast at level 100 of scale 100, and registers the device, returning
 * its media provider. update writes a zip whose build.prop matches this device's signature type
 * and Build.DEVICE, with a chosen build number and an optional shell check script. setting writes
 * a device-global setting and waits for it to sync.
 */
package com.amazon.dcp.ota;

import android.content.ContentValues;
import android.os.Looper;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.dcp.settings.SettingsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import peers.device.Device;
import peers.device.MediaProvider;

/** Update zips for the sideload tests, a device at build 100 with a full battery, and settings. */
final class SideloadTestFiles {
    private SideloadTestFiles() {
    }

    /**
     * Inserts the value through the settings provider, idles the main looper so the insert is
     * processed, then waits for the settings cache to sync so a read right after sees the value.
     */
    static void setting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("namespace", SettingsContract.DEVICE_GLOBAL_NAMESPACE);
        values.put("key", key);
        values.put("value", value);
        RuntimeEnvironment.getApplication().getContentResolver().insert(SettingsContract.VALUES_CONTENT_URI, values);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        SettingsCache.getInstance().waitForPendingSync();
    }

    /** Registers the device's stand-ins, sets the device up and returns its media provider. */
    static MediaProvider device() {
        ShadowSystemProperties.override("ro.build.version.number", "100");
        // Sticky, so a later registration for the battery action receives it at once; level 100 of
        // scale 100 is a full charge.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        return Device.register(RuntimeEnvironment.getApplication());
    }

    /** An OS update for this device at the given build number, with an optional check-binary script. */
    static File update(File file, int buildNumber, String checkScript) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("system/build.prop"));
            // The tags, device and build type are taken from this device so they match it; the
            // build number is what the tests vary.
            zip.write(("ro.build.version.number=" + buildNumber + "\nro.build.tags=" + new DeviceInfo().getSignatureType()
                    + "-keys\nro.product.device=" + Build.DEVICE + "\nro.build.type=user\n").getBytes());
            if (checkScript != null) {
                zip.putNextEntry(new ZipEntry("META-INF/com/amazon/android/check-binary"));
                // A #!/bin/sh line is prepended so the entry runs as a shell script.
                zip.write(("#!/bin/sh\n" + checkScript + "\n").getBytes());
            }
        }
        return file;
    }
}
