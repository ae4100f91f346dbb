/*
 * Routes three kinds of broadcast. A connectivity change runs PauseResumeTask in place, against a
 * LegacyPendingUpdatesDb. A DISABLE_NETWORK_PROMPT decision is copied into a WanDecisionIntent and
 * given to the app or the OS update UI handler. Every other action starts OTAService: boot-time
 * work for BOOT_COMPLETED and install-now for anything else.
 */
package com.amazon.dcp.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.amazon.dcp.framework.DCPGuiceHelper;
import com.amazon.dcp.framework.ServiceWrappingContext;

/**
 * Hands the boot and the install dialogs' INSTALL_NOW broadcasts to {@link OTAService}, and the size-limit
 * dialog's DISABLE_NETWORK_PROMPT decision to the app or OS update UI handler; a network change runs
 * {@link PauseResumeTask}.
 */
public class OTAReceiver extends BroadcastReceiver {
    static final String ACTION_DISABLE_NETWORK_PROMPT = "com.amazon.dcp.ota.action.DISABLE_NETWORK_PROMPT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The task runs on the receiver's own thread and then returns, so no service is started
        // for a network change.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            new PauseResumeTask(new ServiceWrappingContext(context), new LegacyPendingUpdatesDb(context)).run();
            return;
        }
        if (ACTION_DISABLE_NETWORK_PROMPT.equals(intent.getAction())) {
            WanDecisionIntent decision = new WanDecisionIntent(intent.getAction());
            decision.putExtras(intent);
            LegacyPendingUpdatesDb db = new LegacyPendingUpdatesDb(context);
            // A decision that carries app manifest identifiers goes to the app handler; without
            // them it goes to the OS update handler.
            if (decision.getAppManifestIdentifiers() != null) {
                DCPGuiceHelper.getInstance(context, AppUpdateUIHandler.Factory.class).create(db)
                        .handleUserMadeWANDecision(decision);
            } else {
                DCPGuiceHelper.getInstance(context, OSUpdateUIHandler.Factory.class).create(db)
                        .handleUserMadeWANDecision(decision);
            }
            return;
        }
        // Any action other than BOOT_COMPLETED maps to INSTALL_NOW, including an action this
        // receiver does not name.
        String action = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ? OTAService.ACTION_BOOT_TIME_WORK
                : OTAService.ACTION_INSTALL_NOW;
        context.startService(new Intent(action).setClass(context, OTAService.class));
    }
}
