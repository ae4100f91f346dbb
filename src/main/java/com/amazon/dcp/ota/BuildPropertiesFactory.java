package com.amazon.dcp.ota;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads the build properties (system/build.prop) that an OS update file carries. */
public class BuildPropertiesFactory {
    private static final String TAG = BuildPropertiesFactory.class.getName();
    static final String BUILD_PROP_ENTRY = "system/build.prop";

    /** @return the properties, empty if the file is no zip or has no build.prop */
    public Properties createFromOsUpdate(File updateFile) {
        Properties properties = new Properties();
        try (ZipFile zip = new ZipFile(updateFile)) {
            ZipEntry entry = zip.getEntry(BUILD_PROP_ENTRY);
            if (entry != null) {
                try (InputStream in = zip.getInputStream(entry)) {
                    properties.load(in);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot read the build properties of " + updateFile, e);
        }
        return properties;
    }
}
