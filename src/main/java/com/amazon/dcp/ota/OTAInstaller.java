package com.amazon.dcp.ota;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.BatteryManagerHelper;
import com.amazon.dcp.framework.PowerManagerWrapper;
import com.amazon.dcp.settings.SettingBoolean;

import java.util.List;

/**
 * Installs the updates downloaded by OTA.
 */
@SuppressWarnings("boxing")
class OTAInstaller {
    private static final String TAG = OTAInstaller.class.getName();
    private static final SettingBoolean INSTALL_OS_AUTOMATICALLY = new SettingBoolean("ota_install_os_automatically_on_reboot", false);

    private final Context mContext;
    private final OTADeduper mOTADeduper;
    private final BatteryManagerHelper mBatteryManager;
    private final RecoverySystemWrapper mRecoverySystem;
    private final OTAErrorHandler mOTAErrorHandler;
    private final PowerManagerWrapper mPowerManagerWrapper;
    private final InstallTimeRecorder.Factory mInstallTimeRecorderFactory;

    @Inject
    OTAInstaller(
            final Context context,
            final OTADeduper otaDeduper,
            final BatteryManagerHelper batteryManagerHelper,
            final RecoverySystemWrapper recoverySystemWrapper,
            final PowerManagerWrapper powerManagerWrapper,
            final OTAErrorHandler otaErrorHandler,
            final InstallTimeRecorder.Factory installTimeRecorderFactory) {
        mContext = context;
        mOTADeduper = otaDeduper;
        mBatteryManager = batteryManagerHelper;
        mRecoverySystem = recoverySystemWrapper;
        mPowerManagerWrapper = powerManagerWrapper;
        mOTAErrorHandler = otaErrorHandler;
        mInstallTimeRecorderFactory = installTimeRecorderFactory;
    }

    /**
     * This method installs the manifest without any timing considerations.
     */
    public boolean installManifestNow(final LegacyUpdateManifest manifest) throws InterruptedException {
        // Partial wake lock keeps the CPU running through install and success checks. It is
        // acquired only when the device does not already keep the screen on during a partial wake
        // lock.
        final PowerManagerWrapper.WakeLockWrapper wakeLock = mPowerManagerWrapper.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OTA Update");
        // Retry and decline counters are cleared before anything else, so they reset even when the
        // manifest is already complete or the install fails.
        clearSchedulerSharedPrefs();
        final boolean deviceMaintainsScreenOnDuringPartialWakelock
            = OTAProcessor.DEVICE_MAINTAINS_SCREEN_ON_DURING_PARTIAL_WAKELOCK.getValue();
        if (!deviceMaintainsScreenOnDuringPartialWakelock) {Log.d("DCP_OTA", "Wakelock Acquired"); wakeLock.acquire();}
        final boolean manifestCompletedSuccessfully;
        try {
            // An already completed manifest reports false, not its earlier success.
            if (manifest.isCompleted()) {
                return false;
            }

            // remember which updates we want to install before their states change
            final List<LegacyUpdate> downloadedUpdates = manifest.getUpdatesInStates(UpdateState.Downloaded);
            // Snapshot taken before installing, because installUpdatesNow moves each update out of
            // Downloaded and a later query would miss them.
            final LegacyUpdate[] downloadedUpdatesArr = downloadedUpdates.toArray(new LegacyUpdate[downloadedUpdates.size()]);
            installUpdatesNow(downloadedUpdatesArr);
            // Each snapshotted update is checked even if an earlier one failed to leave
            // Installing. checkForInstallSuccess only acts on Installing or Installed states.
            for (final LegacyUpdate downloadedUpdate : downloadedUpdatesArr) {
                checkForInstallSuccess(downloadedUpdate);
            }
            // Read after all checks so Complete states set by checkForInstallSuccess are counted.
            manifestCompletedSuccessfully = manifest.isSuccessful();
        } catch (final OTAException e) {
            mOTAErrorHandler.handleOTAException(manifest, e);
            return false;
        } catch (final OTALowBatteryException e) {
            mOTAErrorHandler.sendOTAInstallErrorBroadcast(OTAConstants.UpdateError.BATTERY_TOO_LOW);
            OTAMetrics.reportSkippedInstallDueToLowBattery(manifest.getIdentifier());
            return false;
        } catch (final OTAInsufficientSpaceException e) {
            mOTAErrorHandler.sendOTAInstallErrorBroadcast(OTAConstants.UpdateError.INSUFFICIENT_DISK_SPACE);
            OTAMetrics.reportSkippedInstallDueToInsufficientSpace(manifest.getIdentifier(), e.getUpdate());
            return false;
        } finally {
            // Checked rather than assumed, since the lock is not acquired when the screen-on
            // setting is true.
            if (wakeLock.isHeld()) {
                Log.d("DCP_OTA", "Wakelock Released");
                wakeLock.release();
            }
        }
        return manifestCompletedSuccessfully;
    }

    /**
     * Removes the keys instead of zeroing them, so readers fall back to their own defaults.
     */
    private void clearSchedulerSharedPrefs() {
        ////////////////////////////////////////////////////////////////
        /////// CLEAR OUT RETRY BASED SHARED PREFS
        SharedPreferences schedulerPrefs = mContext.getSharedPreferences(OTAInstallScheduler.INSTALL_SCHEDULER_SHARED_PREFS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = schedulerPrefs.edit();
        editor.remove("last_checked_for_user_approval");
        editor.remove("user_declined_install_times");
        // apply() writes asynchronously. The in-memory prefs are updated immediately, but the disk
        // write may finish after this method returns.
        editor.apply();


    }

    /**
     * Install the OTA updates honoring OTA timing requirements.
     *
     * @param manifest
     *            The manifest containing the updates ready to install.
     * @throws OTALowBatteryException
     *             Thrown when the battery level is too low to continue installation.
     * @throws OTAInsufficientSpaceException
     *             Thrown when the available disk space is too low to continue.
     * @throws OTAInstallRequiresUserInteractionException
     *             Thrown when the process requires user interaction to continue.
     * @throws InterruptedException
     *             Thrown if the OTA manager is stopping.
     */
    public void installManifestWithTiming(final LegacyUpdateManifest manifest) throws OTALowBatteryException, OTAInsufficientSpaceException,
            OTAInstallRequiresUserInteractionException, InterruptedException, OTAException {
        Log.i(TAG, String.format("Installing updates from manifest: %s", manifest.getIdentifier()));

        // Deduping first drops updates already installed, so the loop below does not wait or
        // install for them.
        mOTADeduper.dedupeAgainstInstalledPackages(manifest);

        // Loops set by set. Each pass must complete its set or throw, otherwise isCompleted()
        // never turns true.
        while (!manifest.isCompleted()) {
            final List<LegacyUpdate> updates = manifest.getNextDownloadedUpdateSet();
            installUpdatesWithTiming(updates);
        }
    }

    /**
     * Install the list of OTA updates.
     */
    public void installUpdatesNow(final LegacyUpdate... updates) throws OTAException, InterruptedException,
            OTALowBatteryException, OTAInsufficientSpaceException {

        try {
            for (final LegacyUpdate update : updates) {
                // Only Downloaded updates are installed. Installing, Installed or Complete ones
                // are skipped without error.
                if (update.getState() != UpdateState.Downloaded) {
                    continue;
                }

                final UpdateInstaller installer = UpdateInstaller.getUpdateInstaller(mContext, update);
                installer.setBatteryManagerHelper(mBatteryManager);
                installer.setRecoverySystemWrapper(mRecoverySystem);
                installer.reportStartMetrics();
                // Marked Installing before doInstall so an install cut off by a reboot is still
                // seen as Installing at boot.
                update.changeState(UpdateState.Installing);

                Log.i(TAG, String.format("Starting install of update: %s", update.toString()));
                try {
                    installer.doInstall();
                } catch (OTALowBatteryException | OTAInsufficientSpaceException e) {
                    update.changeState(UpdateState.Downloaded);
                    throw e;
                }
            }
        } catch (RuntimeException | Error e) {
            throw new OTAException(OTAFailure.InstallProcessUpdatesFailure, e);
        }
    }

    /**
     * Handle the installation of updates based on timing restrictions.
     *
     * @param updates
     *            The list of updates to install.
     * @throws OTALowBatteryException
     *             Thrown when the battery level is too low to continue installation.
     * @throws OTAInsufficientSpaceException
     *             Thrown when the available disk space is too low to continue.
     * @throws OTAInstallRequiresUserInteractionException
     *             Thrown when the process requires user interaction to continue.
     * @throws InterruptedException
     *             Thrown if the OTA manager is stopping.
     */
    private void installUpdatesWithTiming(final List<LegacyUpdate> updates) throws OTALowBatteryException, OTAInsufficientSpaceException,
            OTAInstallRequiresUserInteractionException, InterruptedException, OTAException {
        // Consumes the caller's list from the front; each successful update is removed. A null or
        // empty list does nothing.
        while (updates != null && !updates.isEmpty()) {
            LegacyUpdate update = updates.get(0);

            // A new scheduler each pass, so it reads the current scheduler prefs every time.
            final OTAInstallScheduler scheduler = new OTAInstallScheduler(mContext);
            try {
                // If any of the updates have already started installing then skip right to checking
                // for install success.
                if (!hasAllUpdatesStartedInstalling(updates)) {
                    Log.i(TAG, String.format("Waiting to install updates: %s", updates.toString()));
                    // The scheduler may pick an update other than the list head; that one is
                    // installed, checked and removed.
                    update = scheduler.waitForInstallTime(updates);

                    installUpdatesNow(update);
                }

                // A failure of OTAFailure.InstallApplicationFailureInsufficientStorage or
                // OTAFailure.InstallApplicationFailureDexopt is reported and the update is
                // changed back to UpdateState.Downloaded
                checkForInstallSuccess(update);
                updates.remove(update);
            } catch (OTAException e) {
                Log.e(TAG, String.format("Update installation failed: %s", update.toString()));
                UpdateInstaller.getUpdateInstaller(mContext, update).reportFailureMetrics(e);
                // Storage and dexopt failures are turned into OTAInsufficientSpaceException after
                // reverting to Downloaded, so the update can be retried when space frees up.
                if (e.getFailure() == OTAFailure.InstallApplicationFailureInsufficientStorage
                        || e.getFailure() == OTAFailure.InstallApplicationFailureDexopt) {
                    Log.e(TAG, "App update installation failed as insufficeient storage space.");
                    update.changeState(UpdateState.Downloaded);
                    throw new OTAInsufficientSpaceException(update);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Gets whether all of the specified {@link LegacyUpdate}s have started installing.
     *
     * @return true if all of the {@link LegacyUpdate}s have started installing. False if not.
     */
    private boolean hasAllUpdatesStartedInstalling(final List<LegacyUpdate> updates) {
        for (final LegacyUpdate update : updates) {
            final UpdateState state = update.getState();
            // Callers pass only Downloaded or Installing updates; any other state is treated like
            // Installing in release builds.
            assert state == UpdateState.Downloaded || state == UpdateState.Installing;

            if (update.getState() == UpdateState.Downloaded) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if the installation of the given update has succeeded or not.
     *
     * @param update
     *            The update to check.
     * @throws OTAException
     *             Thrown for an unexpected exception while checking for success.
     * @throws OTALowBatteryException
     *             Thrown if the battery level is too low to check.
     */
    public void checkForInstallSuccess(final LegacyUpdate update) throws OTAException, OTALowBatteryException {
        // States move Installing -> Installed -> Complete. An update already Installed skips the
        // check and goes straight to Complete.
        if (update.getState() == UpdateState.Installing) {

            final UpdateInstaller installer = UpdateInstaller.getUpdateInstaller(mContext, update);
            installer.setBatteryManagerHelper(mBatteryManager);
            installer.setRecoverySystemWrapper(mRecoverySystem);

            try {
                installer.checkInstallSuccess();

            } catch (OTALowBatteryException e) {
                // We could not detect if the update was installed, so resume
                update.changeState(UpdateState.Downloaded);
                throw e;
            }

            Log.i(TAG, String.format("Update installed successfully: %s", update.toString()));
            // Stop the installation progress notification
            OTASystemNotifications.dismissNotification(mContext, 6);
            // Installed is set before metrics so a metrics failure cannot undo the recorded
            // install.
            update.changeState(UpdateState.Installed);
            installer.reportSuccessMetrics();
        }

        if (update.getState() == UpdateState.Installed) {
            update.changeState(UpdateState.Complete);

            // Records package name and version code only after the update reaches Complete.
            setLastUpdateTime(update);
        }
    }

    public void forceOSUpdateInstall(final LegacyUpdateManifest manifest) throws OTAException, InterruptedException {
        // Runs only when the setting is enabled and every download finished, so a partial download
        // set is never installed.
        if (INSTALL_OS_AUTOMATICALLY.getValue() && manifest.allDownloadsCompletedSuccessfully()) {
            List<LegacyUpdate> notInstalledUpdates = manifest.getNextDownloadedUpdateSet();

            for (LegacyUpdate update : notInstalledUpdates) {
                if (UpdateType.OS == update.getUpdateType() &&
                        UpdateState.Downloaded == update.getState()) {
                    // Dedupe may move the update out of Downloaded, so the state is checked again
                    // before installing.
                    mOTADeduper.dedupeUpdateAgainstInstalledPackages(update);

                    if (UpdateState.Downloaded == update.getState()) {
                        try {
                            this.installUpdatesNow(update);
                        } catch (OTALowBatteryException e) {
                            Log.e(TAG, "Failed to force OS update install due to low battery");
                            OTAMetrics.reportSkippedInstallDueToLowBattery(manifest.getIdentifier());
                        } catch (OTAInsufficientSpaceException e) {
                            Log.e(TAG, "Failed to force OS update install due to insufficient space");
                            OTAMetrics.reportSkippedInstallDueToInsufficientSpace(manifest.getIdentifier(), e.getUpdate());
                        }
                    }
                }
            }
        }
    }

    private void setLastUpdateTime(final LegacyUpdate update) {
        mInstallTimeRecorderFactory.create(update.getPackageName()).updateTimeAndVersion(update.getPackageVersionCode());
    }
}
