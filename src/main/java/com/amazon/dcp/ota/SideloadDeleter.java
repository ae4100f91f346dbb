package com.amazon.dcp.ota;

import android.content.ContentProviderClient;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.ContentProviderClientFactory;

import java.io.File;

/**
 * SideloadDeleter deletes sideload files.
 */
public class SideloadDeleter {

    private static final String TAG = SideloadDeleter.class.getName();

    private final ContentProviderClientFactory mContentProviderClientFactory;

    @Inject
    public SideloadDeleter(
            final ContentProviderClientFactory contentProviderClientFactory) {
        mContentProviderClientFactory = contentProviderClientFactory;
    }

    /**
     * Deletes the files on the filesystem and removes them from the media
     * provider if needed.
     * @param sideloadFiles The list of Files to delete.
     */
    public void deleteSideloadFiles(final File... sideloadFiles) {
        for (final File sideloadFile : sideloadFiles) {
            deleteSideloadFile(sideloadFile);
        }
    }

    /**
     * Deletes the file on the filesystem and removes it from the media
     * provider if needed.
     * @param sideloadFile The file to delete.
     */
    public void deleteSideloadFile(final File sideloadFile) {
        // A read-only file is made writable first. If that fails, the file stays on disk and only
        // a warning is logged.
        if (sideloadFile.canWrite() || sideloadFile.setWritable(true)) {
            Log.i(TAG, "deleting update file " + sideloadFile.getName());
            // The media provider entry is removed only after the file itself is gone, so a failed
            // delete leaves both the file and its entry in place.
            if (sideloadFile.delete()) {
                deleteFileFromMediaProvider(sideloadFile);
            } else {
                Log.w(TAG, "Could not delete update file "
                        + sideloadFile.getAbsolutePath());
            }
        } else {
            Log.w(TAG, "Could not set " + sideloadFile.getAbsolutePath()
                    + " as writable");
        }
    }

    /**
     * Send a delete notification to the Media Provider (to update MediaDB)
     *
     * @param file The file to be deleted from MediaDB
     * @return true if we are able to delete file from MediaProvider
     */
    private boolean deleteFileFromMediaProvider(final File file) {
        final ContentProviderClient mediaProvider = mContentProviderClientFactory
                .acquire(MediaStore.AUTHORITY);

        // A null client means the provider could not be acquired, and the method reports false.
        if (mediaProvider != null) {
            try {
                // Rows are matched on the absolute path stored in the DATA column of the
                // "external" volume.
                final Uri filesUri = MediaStore.Files.getContentUri("external");
                // Delete the file from the db;
                final int numRowsAffected = mediaProvider.delete(filesUri,
                        MediaStore.MediaColumns.DATA + " = ?",
                        new String[] { file.getAbsolutePath() });
                // Zero rows means the provider had no entry for this path.
                return numRowsAffected > 0;
            } catch (final RemoteException e) {
                Log.e(TAG, "Failed to delete file from media provider", e);
            } finally {
                // The client is released both on success and after a RemoteException, so it is
                // never left held.
                mediaProvider.release();
            }
        }
        return false;
    }

}
