package com.amazon.dcp.framework;

import android.os.Environment;

import java.io.File;

/**
 * Wraps the static platform Environment. Served as "dcp_environment"; also injected.
 */
public class EnvironmentWrapper {
    public File getDownloadCacheDirectory() {
        return Environment.getDownloadCacheDirectory();
    }

    public File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }
}
