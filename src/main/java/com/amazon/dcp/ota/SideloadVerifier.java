/*
 * Combines the individual checkers into the two verification paths used by SideloadInstaller. Both
 * paths run the metadata steps (sanity, metadata comparison, then the update binary check) and end
 * with the device state check. The recovery-check path also verifies the package through the
 * recovery system between those steps. Each step throws on failure, so a later step only runs on a
 * sideload that passed the earlier ones.
 */
package com.amazon.dcp.ota;

import android.util.Log;

import com.amazon.com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class SideloadVerifier {

    private static final String TAG = SideloadVerifier.class.getName();

    private final SideloadSanityChecker mSideloadSanityChecker;
    private final SideloadDeviceStateChecker mSideloadDeviceStateChecker;
    private final SideloadMetadataChecker mSideloadMetadataChecker;
    private final OSUpdateBinaryChecker mOSUpdateBinaryChecker;
    private final RecoverySystemWrapper mRecoverySystemWrapper;

    @Inject
    public SideloadVerifier(
            final SideloadSanityChecker sideloadSanityChecker,
            final SideloadDeviceStateChecker sideloadDeviceStateChecker,
            final SideloadMetadataChecker sideloadMetadataChecker,
            final OSUpdateBinaryChecker osUpdateBinaryChecker,
            final RecoverySystemWrapper recoverySystemWrapper) {
        mSideloadSanityChecker = sideloadSanityChecker;
        mSideloadDeviceStateChecker = sideloadDeviceStateChecker;
        mSideloadMetadataChecker = sideloadMetadataChecker;
        mOSUpdateBinaryChecker = osUpdateBinaryChecker;
        mRecoverySystemWrapper = recoverySystemWrapper;
    }

    /**
     * Verifies that a sideload can be installed on the device.
     * @param sideload
     * @throws OTASideloadException
     */
    void verifySideloadWithRecoveryCheck(final Sideload sideload) throws OTASideloadException {
        verifySideloadMetadata(sideload);
        verifySideloadPackage(sideload);
        // Device state is checked last, after the package has been verified.
        mSideloadDeviceStateChecker.check();
    }

    /**
     * Verifies that a sideload can be installed on the device, without verifying the package itself.
     * @param sideload
     * @throws OTASideloadException
     */
    void verifySideloadWithoutRecoveryCheck(final Sideload sideload) throws OTASideloadException {
        // verifySideloadPackage is skipped here, so no package signature check runs on this path.
        verifySideloadMetadata(sideload);
        mSideloadDeviceStateChecker.check();
    }

    private void verifySideloadMetadata(final Sideload sideload) throws OTASideloadException {
        mSideloadSanityChecker.check(sideload);
        mSideloadMetadataChecker.check(sideload);
        mOSUpdateBinaryChecker.check(sideload);
    }

    /**
     * IOException and GeneralSecurityException both become an unrecoverable InvalidFile. Only a
     * security failure also computes the file's MD5, logs it, and reports it with the path to the
     * status table.
     */
    private void verifySideloadPackage(final Sideload sideload) throws OTASideloadException {
        final File sideloadFile = sideload.getFile();
        final String sideloadPath = sideloadFile.getAbsolutePath();
        try {
            Log.i(TAG, String.format("Verifying sideload at %s", sideloadPath));
            mRecoverySystemWrapper.verifyPackage(sideloadFile, null, null);
        } catch (final IOException e) {
            throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.InvalidFile, e);
        } catch (final GeneralSecurityException e) {
            final String md5 = MD5Helper.getMD5(sideloadFile);
            Log.e(TAG, String.format("Verification failed of file %s with MD5 %s", sideloadPath, md5));
            OTAMetrics.reportMD5ToStatusTable("sideload", sideloadPath, md5);
            throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.InvalidFile, e);
        }
    }
}
