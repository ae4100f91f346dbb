/*
 * Drives OTA manifests from download through install, and resumes unfinished manifests at boot.
 * processReadyUpdates holds a partial wake lock around downloading, an install-available broadcast
 * and timed installation through OTAInstaller. Low battery, low space, required user interaction
 * and paused downloads become error broadcasts or metrics followed by an InterruptedException.
 * doBootTimeWork closes any sideload record, then for each incomplete manifest requeues
 * interrupted app installs, forces a pending OS install and confirms an OS install still in
 * progress. OTAExceptions on both paths go to OTAErrorHandler and are not rethrown, and a
 * successful boot-time OS check resets the OS type and the install scheduler's counters.
 */
package com.amazon.dcp.ota;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.DCPGuiceHelper;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.PowerManagerWrapper;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.framework.SharedPreferencesFactory;
import com.amazon.dcp.settings.SettingBoolean;

import java.util.List;

public class OTAProcessor {

    private static final String TAG = OTAProcessor.class.getName();

    /**
     * When true, neither this class nor OTAInstaller acquires the partial wake lock. It defaults
     * to false, so the lock is taken unless the setting is turned on.
     */
    static final SettingBoolean DEVICE_MAINTAINS_SCREEN_ON_DURING_PARTIAL_WAKELOCK
    = new SettingBoolean("ota_device_maintains_screen_on_during_partial_wakelock", false);

    private final Context mContext;
    private final DeviceInfo mDeviceInfo;

    private final SideloadInstallationTracker.Factory mSideloadInstallationTrackerFactory;
    private final DownloadManifestHandler mDownloader;
    private final OTAErrorHandler mErrorHandler;
    private final OTAInstaller mOTAInstaller;
    private final PowerManagerWrapper mPowerManagerWrapper;
    private final SharedPreferencesFactory mSharedPreferencesFactory;
    private final DownloadProgressUpdateNotificationTask.Factory mDownloadProgressUpdateNotificationFactory;

    /**
     * Creates objects and injects them using the guice framework.
     */
    public OTAProcessor(final Context context) {
        // Resolves every collaborator from the injector for this context and hands them to the
        // injecting constructor, which only stores them.
        this(context, DCPGuiceHelper.getInstance(context, DownloadManifestHandler.class),
                DCPGuiceHelper.getInstance(context, OTAErrorHandler.class),
                DCPGuiceHelper.getInstance(context, SideloadInstallationTracker.Factory.class),
                DCPGuiceHelper.getInstance(context, DeviceInfo.class),
                DCPGuiceHelper.getInstance(context, OTAInstaller.class),
                DCPGuiceHelper.getInstance(context, PowerManagerWrapper.class),
                DCPGuiceHelper.getInstance(context, SharedPreferencesFactory.class),
                DCPGuiceHelper.getInstance(context, DownloadProgressUpdateNotificationTask.Factory.class));
        // Runs member injection on the built instance through a RoboContextWrapper, in addition to
        // the constructor arguments.
        DCPGuiceHelper.injectMembers(new RoboContextWrapper(context), this);
    }

    @Inject
    private OTAProcessor(final Context context, final DownloadManifestHandler downloader,
            final OTAErrorHandler otaErrorHandler,
            final SideloadInstallationTracker.Factory sideloadInstallationTrackerFactory,
            final DeviceInfo deviceInfo,
            final OTAInstaller otaInstaller,
            final PowerManagerWrapper powerManagerWrapper,
            final SharedPreferencesFactory sharedPreferencesFactory,
            final DownloadProgressUpdateNotificationTask.Factory downloadProgressUpdateNotificationFactory) {
        super();

        mContext = context;
        mDownloader = downloader;
        mErrorHandler = otaErrorHandler;
        mSideloadInstallationTrackerFactory = sideloadInstallationTrackerFactory;
        mDeviceInfo = deviceInfo;
        mOTAInstaller = otaInstaller;
        mPowerManagerWrapper = powerManagerWrapper;
        mSharedPreferencesFactory = sharedPreferencesFactory;
        mDownloadProgressUpdateNotificationFactory = downloadProgressUpdateNotificationFactory;
    }

    /**
     * Perform boot time work including resuming any manifests that didn't complete,
     * installing the OS update, and handling reporting of any errors found.
     *
     * @param updatesDb
     *            The database containing the manifests.
     */
    public void doBootTimeWork(final LegacyPendingUpdatesDb updatesDb) throws InterruptedException {
        // Runs before the manifest loop, so a sideloaded OS build is recorded even when every
        // manifest is already complete.
        recordOSInstallTimeIfSideloadInProgress();

        final List<LegacyUpdateManifest> incompleteManifests = updatesDb.getNonCompletedManifests();
        if (incompleteManifests.isEmpty()) {
            Log.i(TAG, "No boot time work to do, all manifests are complete");
        } else {
            for (final LegacyUpdateManifest manifest : incompleteManifests) {
                // processManifestAtBootTime catches its own OTA and low-battery failures, so a
                // failure in one manifest does not skip the rest; an InterruptedException does
                // stop the loop.
                processManifestAtBootTime(manifest);
            }
        }
    }

    private void recordOSInstallTimeIfSideloadInProgress() {
        mSideloadInstallationTrackerFactory
                .create(mDeviceInfo.getOSPackageName())
                .finishSideload(mDeviceInfo.getBuildNumber());
    }

    private void processManifestAtBootTime(final LegacyUpdateManifest manifest) throws InterruptedException {
        try {
            try {
                // Interrupted app installs are requeued first, then the forced OS install runs,
                // and only afterwards is an OS update still in Installing checked, a state that
                // forceOSUpdateInstall may have just set through installUpdatesNow.
                tryInstallingAppAgainLater(manifest);
                mOTAInstaller.forceOSUpdateInstall(manifest);
                checkForOSUpdateSuccess(manifest);
            } catch (final RuntimeException e) {
                // Unchecked failures from any of the three steps become an OTAException tagged
                // InstallCheckOSUpdateStatusFailure, so they reach the same handler and failure
                // metrics below instead of escaping boot work.
                throw new OTAException(OTAFailure.InstallCheckOSUpdateStatusFailure, e);
            } catch (final Error e) {
                throw new OTAException(OTAFailure.InstallCheckOSUpdateStatusFailure, e);
            }
        } catch (final OTALowBatteryException e) {
            // Low battery never reaches the error handler; it is only recorded, once as its own
            // metric and once as an OS install failure wrapped in an OTAException.
            OTAMetrics.reportInstallFailedDueToLowBattery(manifest.getIdentifier());
            reportInstallationFailedMetrics(manifest, new OTAException(OTAFailure.InstallCheckOSUpdateStatusFailure, e));
        } catch (final OTAException e) {
            mErrorHandler.handleOTAException(manifest, e);
            reportInstallationFailedMetrics(manifest, e);
        }
    }

    private void tryInstallingAppAgainLater(LegacyUpdateManifest manifest) {
        final List<LegacyUpdate> notInstalledUpdates;
        // Nothing is requeued while any download is still incomplete.
        if (manifest.allDownloadsCompletedSuccessfully()) {
            notInstalledUpdates = manifest.getNextDownloadedUpdateSet();

            for (final LegacyUpdate update : notInstalledUpdates) {

                // OS updates in Installing are left alone so checkForOSUpdateSuccess can confirm
                // them after reboot; only app installs that were cut short go back to Downloaded
                // to be installed again.
                if ((UpdateType.App == update.getUpdateType()) &&
                        update.isInStates(UpdateState.Installing)) {

                    // Put interrupted app installs back so they are installed again
                    update.changeState(UpdateState.Downloaded);
                }
            }
        }
    }

    /**
     * Check if the installation of the OS update has succeeded or not. If the
     * manifest then succeeded, report success metrics and reset the OS update
     * type and the install scheduler counters.
     *
     * @param manifest
     *            LegacyUpdateManifest that includes a OS update.
     * @throws OTAException
     *             Thrown if failed to check the OS install status successfully.
     * @throws OTALowBatteryException
     *             Thrown if the battery level is too low to check for success.
     */
    private void checkForOSUpdateSuccess(final LegacyUpdateManifest manifest) throws OTAException, OTALowBatteryException {
        final LegacyUpdate osUpdate = manifest.getSystemUpdate();
        // Only an OS update still marked Installing is checked. checkForInstallSuccess moves it to
        // Installed and then Complete, or back to Downloaded when low battery prevents the check.
        if (osUpdate != null && osUpdate.getState() == UpdateState.Installing) {
            mOTAInstaller.checkForInstallSuccess(osUpdate);

            // The resets depend on the whole manifest reporting success, not only on the OS update
            // reaching Complete.
            if (manifest.isSuccessful()) {
                reportSuccessMetrics(manifest);
                OSUpdateInstaller.setOsUpdateType(mContext, OSType.OS_TYPE_UNINITIALIZED);
                resetUserDeclineCounter();
                resetWANDecisionPromptNotActiveCount();
            }
        }
    }

    /**
     * Report metrics when the installation fatally failed. This is called every time the
     * boot sequence is run and there is a fatal failure in the installation.
     *
     * @param manifest
     *            The OTA update that failed installation.
     * @param e
     *            The exception that was captured.
     */
    private void reportInstallationFailedMetrics(final LegacyUpdateManifest manifest, final OTAException e) {
        final LegacyUpdate osUpdate = manifest.getSystemUpdate();
        // Failure metrics are always attributed to the manifest's system update, whichever step
        // actually failed.
        final UpdateInstaller installer = UpdateInstaller.getUpdateInstaller(mContext, osUpdate);
        installer.reportFailureMetrics(e);
    }

    public void processReadyUpdates(final LegacyUpdateManifest manifest) throws InterruptedException {
        // A lock is created on each call but acquired only when the setting is false. The finally
        // block checks isHeld, so release is skipped when the lock was never acquired.
        final PowerManagerWrapper.WakeLockWrapper wakeLock = mPowerManagerWrapper.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OTA Update");
        final boolean deviceMaintainsScreenOnDuringPartialWakelock
            = DEVICE_MAINTAINS_SCREEN_ON_DURING_PARTIAL_WAKELOCK.getValue();
        if (!deviceMaintainsScreenOnDuringPartialWakelock) {Log.d(TAG, "Wakelock Acquired"); wakeLock.acquire();}
        try {
            processReadyUpdatesIfSufficientBatteryAndDiskSpace(manifest);
        } finally {
            if (wakeLock.isHeld()) {
                Log.d(TAG, "Wakelock Released");
                wakeLock.release();
            }
        }
    }

    private void processReadyUpdatesIfSufficientBatteryAndDiskSpace(final LegacyUpdateManifest manifest) throws InterruptedException {
        try {
            processManifestAndHandleFatalErrors(manifest);
            assert manifest.isCompleted();
        } catch (DownloadPausedException e) {
            // A paused download only records a metric; unlike the three install conditions below,
            // it sends no error broadcast.
            OTAMetrics.reportDownloadPaused(manifest.getIdentifier(), e);
            throw new InterruptedException();
        } catch (OTALowBatteryException e) {
            // The battery, space and user-interaction cases each send their matching UpdateError
            // broadcast and skip metric, then surface as InterruptedException to the caller.
            mErrorHandler.sendOTAInstallErrorBroadcast(OTAConstants.UpdateError.BATTERY_TOO_LOW);
            OTAMetrics.reportSkippedInstallDueToLowBattery(manifest.getIdentifier());
            throw new InterruptedException();
        } catch (OTAInsufficientSpaceException e) {
            mErrorHandler.sendOTAInstallErrorBroadcast(OTAConstants.UpdateError.INSUFFICIENT_DISK_SPACE);
            OTAMetrics.reportSkippedInstallDueToInsufficientSpace(manifest.getIdentifier(), e.getUpdate());
            throw new InterruptedException();
        } catch (OTAInstallRequiresUserInteractionException e) {
            mErrorHandler.sendOTAInstallErrorBroadcast(OTAConstants.UpdateError.USER_INTERACTION_REQUIRED);
            OTAMetrics.reportSkippedInstallDueToUserInteractionRequired(manifest.getIdentifier());
            throw new InterruptedException();
        }
    }

    /**
     * Process the given manifest. This will download and install the OTA updates.
     *
     * @param manifest
     *            The manifest containing the updates.
     */
    private void processManifestAndHandleFatalErrors(final LegacyUpdateManifest manifest) throws OTALowBatteryException,
            OTAInsufficientSpaceException, OTAInstallRequiresUserInteractionException, DownloadPausedException, InterruptedException {
        // OTAExceptions, including those wrapped here or inside processManifest, go to the error
        // handler and are swallowed. Battery, space, user-interaction, paused and interrupted
        // exceptions pass through to the caller.
        try {
            try {
                Log.i(TAG, String.format("Processing OTA manifest: %s", manifest.getIdentifier()));

                processManifest(manifest);

                assert manifest.isCompleted() && manifest.isSuccessful();

                Log.i(TAG, String.format("OTA manifest succeeded: %s", manifest.getIdentifier()));
                // Reached only when processManifest returns normally.
                reportSuccessMetrics(manifest);
            } catch (RuntimeException e) {
                // Unchecked failures that processManifest's download step has not already wrapped
                // are tagged InstallProcessUpdatesFailure.
                throw new OTAException(OTAFailure.InstallProcessUpdatesFailure, e);
            } catch (Error e) {
                throw new OTAException(OTAFailure.InstallProcessUpdatesFailure, e);
            }
        } catch (final OTAException e) {
            mErrorHandler.handleOTAException(manifest, e);
        }
    }

    /**
     * Shared by the normal path and the boot-time OS check, so both report success the same way.
     */
    private void reportSuccessMetrics(LegacyUpdateManifest manifest) {
        OTAMetrics.reportOTASuccess(manifest);
        OTAMetrics.stopE2ETimerIfOSUpdateForSuccess(manifest.toUpdateManifest());
    }

    /**
     * Handle the given manifest by downloading and installing the OTA updates.
     *
     * @param manifest
     *            The manifest containing the updates.
     * @throws InterruptedException
     *             Thrown if the OTA manager is stopping.
     * @throws OTALowBatteryException
     *             Thrown if the battery level is too low to continue installation.
     * @throws OTAInsufficientSpaceException
     *             Thrown if the available disk space is too low to continue.
     */
    private void processManifest(final LegacyUpdateManifest manifest) throws OTAException,
            OTALowBatteryException, OTAInsufficientSpaceException, OTAInstallRequiresUserInteractionException, DownloadPausedException, InterruptedException {
        try {
            // The download is skipped if all downloads have already completed.
            if (!manifest.allDownloadsCompletedSuccessfully()) {
                // The progress notification task is started only when something is left to
                // download, and before downloadManifest runs.
                mDownloadProgressUpdateNotificationFactory
                        .create()
                        .execute();
                downloadManifest(manifest);

                assert manifest.allDownloadsCompletedSuccessfully();
            }
            // Sent whether or not a download happened, and only to receivers holding
            // MONITOR_OTA_UPDATES. It carries the manifest id so listeners know which manifest can
            // now be installed.
            mContext.sendBroadcast(createOTAUpdateInstallNowIntent(manifest.getIdentifier()),
                                   "com.amazon.dcp.ota.permission.MONITOR_OTA_UPDATES");


        } catch (RuntimeException e) {
            // Unchecked failures in the download or broadcast step are tagged
            // DownloadUpdatesFailure; checked exceptions pass through unwrapped.
            throw new OTAException(OTAFailure.DownloadUpdatesFailure, e);
        } catch (Error e) {
            throw new OTAException(OTAFailure.DownloadUpdatesFailure, e);
        }

        // Installation runs only for manifests not yet completed. installManifestWithTiming
        // dedupes, then loops over downloaded update sets until the manifest completes or an
        // exception is thrown.
        if (!manifest.isCompleted()) {
            mOTAInstaller.installManifestWithTiming(manifest);

            assert manifest.isCompleted() && manifest.isSuccessful();
        }
    }


    private void downloadManifest(final LegacyUpdateManifest manifest) throws InterruptedException,
            OTAException, DownloadPausedException {
        mDownloader.processManifest(manifest);
    }

    /**
     * The intent has no component or package, so the permission given to sendBroadcast alone
     * limits who receives it.
     */
    private Intent createOTAUpdateInstallNowIntent(String manifestId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.amazon.dcp.ota.action.OTA_UPDATE_INSTALLABLE");
        broadcastIntent.putExtra("com.amazon.dcp.ota.OTA_INSTALLABLE_MANIFEST_ID", manifestId);

        return broadcastIntent;
    }

    /**
     *Reset the count of times the user declined the install
     **/

    private void resetUserDeclineCounter() {
        // Writes 0 instead of removing the key the way OTAInstaller.clearSchedulerSharedPrefs
        // does. apply() saves asynchronously, so the value may not be on disk yet when this
        // returns.
        final SharedPreferences schedulerPrefs = mSharedPreferencesFactory
                .create(OTAInstallScheduler.INSTALL_SCHEDULER_SHARED_PREFS,
                        Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = schedulerPrefs.edit();
        editor.putInt("user_declined_install_times", 0);
        editor.apply();
    }


    private void resetWANDecisionPromptNotActiveCount() {
        final SharedPreferences schedulerPrefs = mSharedPreferencesFactory
                .create(OTAInstallScheduler.INSTALL_SCHEDULER_SHARED_PREFS,
                        Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = schedulerPrefs.edit();
        // Stored as a long in the same scheduler preferences file as the decline counter, so any
        // reader of this key must use getLong.
        editor.putLong("number_of_times_prompt_no_longer_active_pref", 0);
        editor.apply();
    }
}
