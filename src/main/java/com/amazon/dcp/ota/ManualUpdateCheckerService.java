package com.amazon.dcp.ota;

import android.app.IntentService;
import android.content.Intent;

import com.amazon.dcp.ota.checktime.UpdateCheckScheduler;
import com.amazon.dcp.ota.updatechecker.OTAUpdateChecker;
import com.amazon.dcp.provider.PendingUpdatesContract;

import java.util.List;
import java.util.UUID;

/**
 * Checks the update service for OS and app updates, stores the manifests it offers and has the OTA
 * service process them. Started explicitly for a manual check, and with {@link #ACTION_SCHEDULED_CHECK} when the next check time
 * comes (see {@link com.amazon.dcp.ota.checktime.UpdateCheckScheduler}).
 */
public class ManualUpdateCheckerService extends IntentService {
    public static final String ACTION_SCHEDULED_CHECK = "com.amazon.dcp.ota.action.SCHEDULED_UPDATE_CHECK";

    public ManualUpdateCheckerService() {
        super("ManualUpdateCheckerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        UpdateCheckReason reason = intent != null && ACTION_SCHEDULED_CHECK.equals(intent.getAction())
                ? UpdateCheckReason.Scheduled : UpdateCheckReason.Manual;
        List<UpdateManifest> manifests = new OTAUpdateChecker(this).check(reason, UpdateType.OS, UpdateType.App);
        for (UpdateManifest manifest : manifests) {
            // The service's answer names no manifest; each stored manifest gets an identifier of its own.
            manifest.setIdentifier(UUID.randomUUID().toString());
            manifest.insert(getContentResolver(), PendingUpdatesContract.AUTHORITY_URI);
        }
        if (reason == UpdateCheckReason.Scheduled) {
            // A failed check stores the next check time but sends no NEXT_CHECK_TIME_CHANGED: arm the alarm here.
            new UpdateCheckScheduler().onReceive(this, intent);
        }
        if (!manifests.isEmpty()) {
            startService(new Intent(OTAService.ACTION_PROCESS_UPDATES).setClass(this, OTAService.class));
        }
    }
}
