/*
 * Turns an update-check response into update manifests and records the check time. processResult
 * tags the log for the call. processResultImpl updates the check-time manager, then maps each
 * inner list of available-update containers to one manifest. Each container becomes an Update from
 * the update generator, marked QueuedForWifi when shouldUpdateBeQueuedForWifi says it must wait
 * for Wi-Fi.
 */
package com.amazon.dcp.ota.updatechecker;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.SettingsSecureWrapper;
import com.amazon.dcp.framework.ConnectivityManagerWrapper;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.webrpc.ExecutionResult;
import com.amazon.dcp.ota.NetworkType;
import com.amazon.dcp.ota.OTACommonSettings;
import com.amazon.dcp.ota.Update;
import com.amazon.dcp.ota.UpdateCheckReason;
import com.amazon.dcp.ota.UpdateGenerator;
import com.amazon.dcp.ota.UpdateManifest;
import com.amazon.dcp.ota.UpdateState;
import com.amazon.dcp.ota.checktime.CheckTimeManager;
import com.amazon.devicesoftwaretracking.AvailableUpdatesContainer;
import com.amazon.devicesoftwaretracking.GetUpdateContainer;

import java.util.ArrayList;
import java.util.List;

public class UpdateCheckResultProcessor {
    private final DCPLog mLog;
    private final CheckTimeManager mCheckTimeManager;
    private final UpdateGenerator mUpdateGenerator;
    private final SettingsSecureWrapper mSettingsSecureWrapper;
    private final ConnectivityManagerWrapper mConnectivityManagerWrapper;

    @Inject
    public UpdateCheckResultProcessor(DCPLog log, CheckTimeManager checkTimeManager, UpdateGenerator updateGenerator, SettingsSecureWrapper settingsSecureWrapper, ConnectivityManagerWrapper connectivityManagerWrapper) {
        this.mLog = log;
        this.mCheckTimeManager = checkTimeManager;
        this.mUpdateGenerator = updateGenerator;
        this.mSettingsSecureWrapper = settingsSecureWrapper;
        this.mConnectivityManagerWrapper = connectivityManagerWrapper;
    }

    /**
     * The finally block pops the "Result" tag even when processing throws, which keeps the
     * thread's tag stack balanced.
     */
    List<UpdateManifest> processResult(UpdateCheckReason reason, ExecutionResult<GetUpdateContainer> result) {
        mLog.pushThreadLocalTag("Result");
        try {
            return processResultImpl(reason, result);
        } finally {
            mLog.popThreadLocalTag("Result");
        }
    }

    private List<UpdateManifest> processResultImpl(UpdateCheckReason reason, ExecutionResult<GetUpdateContainer> result) {

        // Check times are recorded before the response is read, so they change even if building
        // the manifests fails.
        mCheckTimeManager.setLastCheckTimeToNow();
        mCheckTimeManager.setNextCheckTimeFromResult(result);

        List<UpdateManifest> manifests = new ArrayList<UpdateManifest>();

        // There is one manifest per inner list: an empty outer list gives an empty result, and an
        // empty inner list gives a manifest with no updates.
        List<List<AvailableUpdatesContainer>> availableUpdates = result.getResponse().getAvailableUpdates();
        for (List<AvailableUpdatesContainer> updateList : availableUpdates) {
            UpdateManifest manifest = new UpdateManifest();
            manifest.setCheckReason(reason);

            for (AvailableUpdatesContainer updateContainer : updateList) {

                Update updateForContainer = mUpdateGenerator.generateUpdate(updateContainer);

                // Only QueuedForWifi is set here; otherwise the state the generator assigned
                // stands.
                if (shouldUpdateBeQueuedForWifi(updateForContainer)) {
                    updateForContainer.setState(UpdateState.QueuedForWifi);
                }

                mLog.i("Update Dump Go:  " + updateForContainer.toString());
                mLog.i("%s %d", updateForContainer.getPackageName(), updateForContainer.getPackageVersionCode());
                manifest.addUpdate(updateForContainer);
            }

            manifests.add(manifest);
        }

        return manifests;
    }

    /**
     * Returns true only when Wi-Fi queuing is enabled, the update is WAN and the active network is
     * metered. In that case an unprovisioned device queues, and a provisioned one queues unless
     * the QA WAN stress test setting is on. Example: a provisioned device with the stress test off
     * gives true.
     */
    private boolean shouldUpdateBeQueuedForWifi(Update updateForContainer) {
        if (OTACommonSettings.DEVICE_QUEUES_SILENT_UPDATES_FOR_WIFI.getValue() == true &&
            updateForContainer.getNetworkType() == NetworkType.WAN &&
            mConnectivityManagerWrapper.isActiveNetworkMetered()) {
            // We queue all WAN updates on metered networks in a non-provisioned state.
            if (!isProvisioned()) {
                return true;
            }

            // The QA WAN stress test setting allows WAN updates to download on metered networks.
            if (OTACommonSettings.QA_WAN_STRESS_TEST_ENABLE_WAN.getValue() == true) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * A missing setting defaults to 0, which means not provisioned; any nonzero value means
     * provisioned.
     */
    private boolean isProvisioned() {
        return mSettingsSecureWrapper.getInt("device_provisioned", 0) != 0;
    }
}
