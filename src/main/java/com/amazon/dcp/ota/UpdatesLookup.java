package com.amazon.dcp.ota;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;

/**
 * Helper class to scan for candidate updates.
 *
 */
public final class UpdatesLookup {
    private static final String TAG = UpdatesLookup.class.getName();

    private UpdatesLookup() {
    }

    /**
     * Scans a directory for update files
     *
     * @param rootDirectory {@link String} containing the root directory to scan
     * @param fileFilters {@link FileFilter[]} of filters for possible update files
     * @return {@link String[]} containing full paths to the candidates
     */
    public static String[] getUpdateFiles(String rootDirectory, final FileFilter[] fileFilters) {
        Log.i(TAG, "Looking for Update files at " + rootDirectory);

        String[] updateFilesString = null;

        File rootDir = new File(rootDirectory);

        if (!rootDir.canRead()) {
            Log.w(TAG, "Cannot read from " + rootDirectory);
        } else if (!rootDir.exists()) {
            Log.w(TAG, rootDirectory + " directory does not exist");
        } else if (!rootDir.isDirectory()) {
            Log.w(TAG, rootDirectory + " is not a Directory");
        } else {
            File[] updateFilesList = rootDir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    boolean result = false;
                    for (FileFilter updateFileFilter: fileFilters) {
                        result = result || updateFileFilter.accept(pathname);
                    }
                    return result;
                }
            });

            if (updateFilesList != null && updateFilesList.length != 0) {
                updateFilesString = new String[updateFilesList.length];
                for (int i = 0; i < updateFilesList.length; i++) {
                    updateFilesString[i] = updateFilesList[i].getAbsolutePath();
                    Log.i(TAG, " Found update file : "
                            + updateFilesList[i].getAbsolutePath());
                }
                Log.i(TAG, "Finished collecting update files");
            } else {
                Log.i(TAG, "No update files found at " + rootDirectory);
            }
        }
        return updateFilesString;
    }
}
