/*
 * Prepares a sideload when device storage encryption is active or activating. It first asks
 * OTAService to reset, then cleans the cache through CacheCleaner, then moves the update file into
 * the download cache directory and points the sideload at the new path. When storage is not
 * encrypted, the sideload is left untouched. A failed move surfaces as an unrecoverable sideload
 * exception of type Unknown.
 */
package com.amazon.dcp.ota;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.CacheCleaner;
import com.amazon.dcp.framework.EnvironmentWrapper;
import com.amazon.dcp.framework.FileHelpers;

import java.io.File;

public class SideloadEncryptionHandler {

    private static final String TAG = SideloadEncryptionHandler.class.getName();

    private final Context mContext;
    private final DevicePolicyManager mDevicePolicyManager;
    private final CacheCleaner mCacheCleaner;
    private final EnvironmentWrapper mEnvironmentWrapper;
    private final FileHelpers mFileHelpers;

    @Inject
    public SideloadEncryptionHandler(
            final Context context,
            final DevicePolicyManager devicePolicyManager,
            final CacheCleaner cacheCleaner,
            final EnvironmentWrapper environmentWrapper,
            final FileHelpers fileHelpers) {
        mContext = context;
        mDevicePolicyManager = devicePolicyManager;
        mCacheCleaner = cacheCleaner;
        mEnvironmentWrapper = environmentWrapper;
        mFileHelpers = fileHelpers;
    }

    void moveFileToCacheIfSDCardEncrypted(final Sideload sideload)
            throws OTASideloadExceptionUnrecoverable {
        if (isSDCardEncrypted()) {
            Log.i(TAG, "SDCard is Encrypted, preparing to copy update to cache partition");
            // Reset and cleaning run before the move, so the file moved afterwards is not removed
            // by this cleanAll call.
            resetOTAUpdates();
            mCacheCleaner.cleanAll();
            // The sideload's file changes only after moveFileToCache returns; if the move throws,
            // the sideload keeps its original path.
            sideload.setFile(moveFileToCache(sideload.getFile()));
        }
    }

    private boolean isSDCardEncrypted() {
        final int storageEncryptionStatus = mDevicePolicyManager.getStorageEncryptionStatus();
        // Both activating and active count as encrypted, so an encryption still in progress also
        // triggers the move.
        return (storageEncryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING)
                || (storageEncryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
    }

    private void resetOTAUpdates() {
        final Intent cancelIntent = new Intent(mContext, OTAService.class);
        cancelIntent.setAction("com.amazon.dcp.ota.action.RESET");
        // startService only delivers the intent; the reset runs in OTAService on its own schedule,
        // and this method does not wait for it.
        mContext.startService(cancelIntent);
    }

    private File moveFileToCache(final File sideloadFile) throws OTASideloadExceptionUnrecoverable {
        // Only the directory changes: a file named update-1.zip ends up as update-1.zip inside the
        // download cache directory.
        final File cacheLocation = new File(mEnvironmentWrapper.getDownloadCacheDirectory()
                .getAbsolutePath(), sideloadFile.getName());
        Log.i(TAG, "Moving " + sideloadFile.getAbsolutePath() + " to "
                + cacheLocation.getAbsolutePath());
        if (!mFileHelpers.moveFile(sideloadFile, cacheLocation)) {
            Log.e(TAG, "Failed to move the file to the /cache partition");
            throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.Unknown);
        }
        return cacheLocation;
    }
}
