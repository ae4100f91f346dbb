package com.amazon.dcp.framework;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Asks the media scanner to (re)index files, so they show up over USB.
 */
public final class MediaScannerHelper {
    private MediaScannerHelper() {
    }

    public static void scanFiles(Context context, File file) {
        scanFiles(context, new File[] {file});
    }

    public static void scanFiles(Context context, File[] files) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        MediaScannerConnection.scanFile(context, paths, null, null);
    }
}
