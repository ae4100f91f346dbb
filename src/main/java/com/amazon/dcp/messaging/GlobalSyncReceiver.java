package com.amazon.dcp.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.DraroRa.Todo.PullReason;

/**
 * This receiver tells DCP that it's time to perform a Global Sync (upload
 * inventory and process messages).
 */
public class GlobalSyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The inventory upload is started before message processing. Both are only started here,
        // and neither is awaited.
        Intent inventoryIntent = new Intent("com.amazon.dcp.ota.action.UPLOAD_INVENTORY");
        inventoryIntent.setPackage(context.getPackageName());

        // Indicate this was a forced sync
        inventoryIntent.putExtra("com.amazon.dcp.ota.EXTRA_FORCE_UPLOAD", true);
        context.startService(inventoryIntent);

        // Process server messages
        Intent processIntent = new Intent("com.amazon.dcp.messaging.action.PROCESS_SERVER_MESSAGES");
        processIntent.setPackage(context.getPackageName());
        // The pull reason travels as the enum constant's name, so renaming the constant changes
        // what the receiving service sees.
        processIntent.putExtra("com.amazon.dcp.messaging.PULL_REASON", PullReason.PullReasonManualSync.name());
        context.startService(processIntent);
    }
}
