package com.amazon.dcp.framework;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the OS version code an OS update file carries: the build number property
 * (the one DeviceInfo reads on the device) of the update's system/build.prop.
 * Served as "dcp_os_version_code_helper".
 */
public class OSVersionCodeHelper {
    private static final String TAG = OSVersionCodeHelper.class.getName();
    static final String BUILD_PROP_ENTRY = "system/build.prop";

    /** @return the version code, or -1 if the file holds none */
    public long getOSVersionCode(File updateFile) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(updateFile);
            ZipEntry entry = zip.getEntry(BUILD_PROP_ENTRY);
            if (entry == null) {
                return -1L;
            }
            Properties props = new Properties();
            InputStream in = zip.getInputStream(entry);
            try {
                props.load(in);
            } finally {
                StreamHelpers.closeStream(in);
            }
            Long code = StringConversionHelpers.toLong(props.getProperty(DeviceInfo.BUILD_NUMBER_PROPERTY));
            return code == null ? -1L : code;
        } catch (IOException e) {
            Log.w(TAG, "Cannot read the version code of " + updateFile, e);
            return -1L;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
