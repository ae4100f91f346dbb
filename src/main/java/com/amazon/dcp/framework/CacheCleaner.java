package com.amazon.dcp.framework;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.com.google.inject.Inject;

import java.io.File;

/**
 * Responsible for cleaning up the download cache folder.
 */
public class CacheCleaner {
    private static final String TAG = CacheCleaner.class.toString();
    private IAmazonDownloadManager mDownloadManager;
    private EnvironmentWrapper mEnvironmentWrapper;
    private FileHelperFacade mFileHelperFacade;

    /**
     * Builds its own environment and file helpers; the download manager stays unused.
     */
    public CacheCleaner() {
        this(null, new EnvironmentWrapper(), new FileHelperFacade());
    }

    /**
     * Injection friendly constructor
     * @param downloadManager the download manager
     * @param environmentWrapper environment wrapper to get file paths
     * @param fileHelperFacade file system wrapper to delete files
     */
    @Inject
    public CacheCleaner(final IAmazonDownloadManager downloadManager,
            final EnvironmentWrapper environmentWrapper, final FileHelperFacade fileHelperFacade) {
        mDownloadManager = downloadManager;
        mEnvironmentWrapper = environmentWrapper;
        mFileHelperFacade = fileHelperFacade;
    }

    /**
     * Clean all files in the cache directory
     * @return true if all clean up operations succeeded, false otherwise
     */
    public boolean cleanAll() {
        boolean success = true;

        // Deletion keeps going after a failure, so one undeletable entry does not stop the rest
        // from being removed. The result only tells whether any deletion failed.
        for (File file : mEnvironmentWrapper.getDownloadCacheDirectory().listFiles()) {
            if (!mFileHelperFacade.recursivelyDelete(file)) {
                success = false;
            }
        }

        return success;
    }

    /**
     * Only clean the subdirectories. (leave moved files in place)
     * @return true if clean up operations succeeded, false otherwise
     */
    public boolean cleanCacheSubdirectories() {
        boolean success = true;

        for (File file : mEnvironmentWrapper.getDownloadCacheDirectory().listFiles()) {
            // Plain files at the top level are kept. Only directories are removed, together with
            // everything inside them.
            if (file.isDirectory() && !mFileHelperFacade.recursivelyDelete(file)) {
                success = false;
            }
        }

        return success;
    }
}
