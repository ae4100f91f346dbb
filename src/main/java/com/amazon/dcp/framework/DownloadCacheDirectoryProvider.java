package com.amazon.dcp.framework;

import android.os.Environment;

import java.io.File;

/**
 * Simple wrapper that provides the download cache directory.
 *
 */
public class DownloadCacheDirectoryProvider {
    /**
     * An instance method, so the platform's static lookup can be replaced through injection.
     */
    public File get() {
        return Environment.getDownloadCacheDirectory();
    }
}
