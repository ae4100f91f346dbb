/*
 * Installs an OS update package that was placed on the device. installSideload holds a partial
 * wake lock while it checks the metadata and device state, moves the file to cache when the SD
 * card is encrypted, records the start in an installation tracker and hands the path to the
 * recovery system. ensureSideloadCanBeInstalled runs the fuller verification, which also checks
 * the package itself. On both paths an unrecoverable failure is logged, reported as a metric by
 * error type and the sideload files are deleted before the exception is rethrown. Other
 * OTASideloadException failures propagate without deletion.
 */
package com.amazon.dcp.ota;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.DCPGuiceHelper;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.PowerManagerWrapper;

import java.io.IOException;

public class SideloadInstaller {

    private static final String TAG = SideloadInstaller.class.getName();

    private final RecoverySystemWrapper mRecoverySystem;
    private final DeviceInfo mDeviceInfo;
    private final SideloadInstallationTracker.Factory mSideloadInstallationTrackerFactory;
    private final SideloadVerifier mSideloadVerifier;
    private final SideloadEncryptionHandler mSideloadEncryptionHandler;
    private final SideloadDeleter mSideloadDeleter;
    private final PowerManagerWrapper mPowerManagerWrapper;

    public SideloadInstaller(final Context context) {
        this(DCPGuiceHelper.getInstance(context, RecoverySystemWrapper.class),
                DCPGuiceHelper.getInstance(context, DeviceInfo.class),
                DCPGuiceHelper.getInstance(
                        context, SideloadInstallationTracker.Factory.class),
                DCPGuiceHelper.getInstance(context, SideloadVerifier.class),
                DCPGuiceHelper.getInstance(context, SideloadEncryptionHandler.class),
                DCPGuiceHelper.getInstance(context, SideloadDeleter.class),
                DCPGuiceHelper.getInstance(context, PowerManagerWrapper.class));
        DCPGuiceHelper.injectMembers(context, this);
    }

    @Inject
    public SideloadInstaller(
            final RecoverySystemWrapper recoverySystemWrapper,
            final DeviceInfo deviceInfo,
            final SideloadInstallationTracker.Factory sideloadInstallationTrackerFactory,
            final SideloadVerifier sideloadVerifier,
            final SideloadEncryptionHandler sideloadEncryptionHandler,
            final SideloadDeleter sideloadDeleter,
            final PowerManagerWrapper powerManagerWrapper) {
        mRecoverySystem = recoverySystemWrapper;
        mDeviceInfo = deviceInfo;
        mSideloadInstallationTrackerFactory = sideloadInstallationTrackerFactory;
        mSideloadVerifier = sideloadVerifier;
        mSideloadEncryptionHandler = sideloadEncryptionHandler;
        mSideloadDeleter = sideloadDeleter;
        mPowerManagerWrapper = powerManagerWrapper;
    }

    /**
     * Verifies the given sideload and begins the installation process.
     * @param sideload
     * @throws OTASideloadException
     */
    public void installSideload(final Sideload sideload) throws OTASideloadException {
        // The partial wake lock keeps the CPU running through verification, the file move and the
        // hand-off to recovery. The finally block releases it whether these steps succeed or
        // throw.
        final PowerManagerWrapper.WakeLockWrapper wakeLock = mPowerManagerWrapper.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                SideloadInstaller.class.getSimpleName());
        wakeLock.acquire();
        final String sideloadPath = sideload.getFile().getAbsolutePath();
        Log.i(TAG, "Beginning installation of sideload: " + sideloadPath);

        try {
            // Verification runs before the file is moved or recovery is called, so a rejected
            // sideload never reaches installOSUpdate. This path skips the package signature check.
            mSideloadVerifier.verifySideloadWithoutRecoveryCheck(sideload);
            mSideloadEncryptionHandler.moveFileToCacheIfSDCardEncrypted(sideload);
            installOSUpdate(sideload);
        } catch (final OTASideloadExceptionUnrecoverable me) {
            Log.e(TAG, String.format("Sideload %s cannot be installed", sideloadPath), me);
            // The metric carries the enum name of the error type, for example Downgrade or
            // InvalidFile.
            OTAMetrics.reportSideloadFailure(me.getErrorType().name());
            // if the sideload package was invalid, original file should be deleted
            mSideloadDeleter.deleteSideloadFiles(sideload.getFile());
            // Rethrowing after cleanup keeps the failure visible to the caller. The wake lock is
            // still released by the finally block.
            throw me;
        } finally {
            wakeLock.release();
        }
    }

    /**
     * Ensure the sideload can be installed
     * @param sideload
     * @throws OTASideloadException
     */
    public void ensureSideloadCanBeInstalled(final Sideload sideload) throws OTASideloadException {
        // Unlike installSideload, this takes no wake lock and runs the full verification,
        // including the recovery-system package check. Only unrecoverable failures delete the
        // files.
        Log.i(TAG, "Ensuring sideload can be installed: " + sideload.getFile().getAbsolutePath());
        try {
            // Verify the sideload, and check the device state
            mSideloadVerifier.verifySideloadWithRecoveryCheck(sideload);
        }  catch (final OTASideloadExceptionUnrecoverable me) {
            Log.e(TAG, String.format("Sideload %s cannot be installed", sideload.getFile().getAbsolutePath()), me);
            OTAMetrics.reportSideloadFailure(me.getErrorType().name());
            mSideloadDeleter.deleteSideloadFiles(sideload.getFile());
            throw me;
        }
    }

    /**
     * The start metric and tracker entry are written before installPackage is called, so the start
     * is recorded even if the hand-off fails. InterruptedException maps to Unknown and IOException
     * maps to InvalidFile. Both are unrecoverable, so installSideload deletes the files in either
     * case.
     */
    private void installOSUpdate(final Sideload sideload) throws OTASideloadException {
        final String packagePath = sideload.getFile().getAbsolutePath();
        try {
            OTAMetrics.reportSideloadStarted();

            // Record that a sideload installation of the OS package is starting
            final SideloadInstallationTracker sideloadInstallationTracker =
                    mSideloadInstallationTrackerFactory.create(mDeviceInfo.getOSPackageName());
            sideloadInstallationTracker.startSideload();

            Log.i(TAG, String.format("Beginning OS update. Current version: %s.", Build.VERSION.INCREMENTAL));
            mRecoverySystem.installPackage(packagePath);
        } catch (final InterruptedException e) {
            throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.Unknown, e);
        } catch (final IOException e) {
            throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.InvalidFile, e);
        }
    }
}
