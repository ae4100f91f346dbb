/*
 * Acts as a one-shot sideload listener. When a sideload is reported, it checks its version through
 * the metadata checker and deletes the file if that check throws an unrecoverable sideload
 * exception. In every case it then unregisters itself from the registry. Lost notifications do
 * nothing.
 */
package com.amazon.dcp.ota;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.com.google.inject.Inject;

public class SideloadDeleterCallback implements ISideloadCallback {

    private static final String TAG = SideloadDeleterCallback.class.getName();

    private SideloadDeleter mSideloadDeleter;
    private SideloadMetadataChecker mSideloadMetadataChecker;
    private SideloadRegistry mSideloadRegistry;

    @Inject
    public SideloadDeleterCallback(
            final SideloadDeleter sideloadDeleter,
            final SideloadMetadataChecker sideloadMetadataChecker,
            final SideloadRegistry sideloadRegistry
            ) {
        mSideloadDeleter = sideloadDeleter;
        mSideloadMetadataChecker = sideloadMetadataChecker;
        mSideloadRegistry = sideloadRegistry;
    }

    @Override
    public void onSideloadFound(final Sideload sideload)
            throws RemoteException {
        deleteIfSideloadVersionNotIncrementalOnBoot(sideload);
    }
    
    @Override
    public void onSideloadLost() throws RemoteException {
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    private void deleteIfSideloadVersionNotIncrementalOnBoot(
            final Sideload sideload) {

        try {
            // Only OTASideloadExceptionUnrecoverable leads to deletion; a normal return keeps the
            // file in place.
            mSideloadMetadataChecker.verifySideloadVersion(sideload);
        } catch (final OTASideloadExceptionUnrecoverable ex) {
            Log.i(TAG, String.format("Removing old sideload - %s - for reason - %s",
                    sideload.getFile().getName(), ex.getErrorType()));
            mSideloadDeleter.deleteSideloadFile(sideload.getFile());
        } finally {
            // Because this sits in finally, the callback unregisters after its first found
            // notification whether the version passes, the file is deleted, or another exception
            // propagates.
            mSideloadRegistry.unregister(this);
        }
    }

}
