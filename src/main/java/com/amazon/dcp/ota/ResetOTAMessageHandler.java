package com.amazon.dcp.ota;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.DraroRa.Messaging.MessageResult;
import com.amazon.dcp.download.DownloadManagerWrapper;
import com.amazon.dcp.framework.ActivityManagerWrapper;
import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.messaging.MessageHandlerHelper;
import com.amazon.dcp.messaging.TodoItemFilter;

import java.util.Arrays;
import java.util.List;

/**
 * Handler for the reset OTA command. Removes all downloads when the message
 * arrives; clears the user data and kills the package's processes when the
 * message is removed.
 *
 */

public class ResetOTAMessageHandler extends BroadcastReceiver {
    public static final String TODO_ACTION = "RST";
    public static final String TODO_TYPE = "OTA";
    public static final TodoItemFilter TODO_ITEM_FILTER = new TodoItemFilter(TODO_ACTION, TODO_TYPE);
    private static final String TAG = ResetOTAMessageHandler.class.getName();

    /** Whether the item is an OTA reset command (RST/OTA). */
    public static boolean canHandleTodoItem(com.amazon.dcp.messaging.AndroidTodoItem todoItem) {
        return TODO_ITEM_FILTER.matchesFilter(todoItem);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The wrapper supplies the custom system services and the context passed to the message
        // callback.
        ServiceWrappingContext wrappingContext = new ServiceWrappingContext(context);
        MessageHandlerHelper messageHandlerHelper = new MessageHandlerHelper(TODO_ITEM_FILTER, intent);
        if(messageHandlerHelper.getIntentType() == MessageHandlerHelper.IntentType.Invalid) {
            Log.e(TAG, "Was expecting remote command todo item");
        } else if(messageHandlerHelper.getIntentType() == MessageHandlerHelper.IntentType.HandleMessage) {
            //perform necessary post-reset maintenance; e.g. canceling downloads
            final DownloadManagerWrapper.Query query = new DownloadManagerWrapper.Query();
            final DownloadManagerWrapper downloadManager = (DownloadManagerWrapper) wrappingContext
    				.getSystemService("dcp_download");
            // The Query is passed exactly as constructed; the result may be null, which skips
            // removal entirely.
            Cursor cursor = downloadManager.query(query);
            if(null != cursor) {
            	try {
            		// moveToFirst returns false on an empty cursor, so nothing is removed; the _id
            		// column index is looked up once and reused for every row.
            		if(cursor.moveToFirst()) {
            			int columnIndex = cursor.getColumnIndex("_id");
            			//get the transfer ID and remove the download for each cursor entry
            			while(!cursor.isAfterLast()) {
            				final long transferID = cursor.getLong(columnIndex);
            				downloadManager.remove(transferID);
            				cursor.moveToNext();
            			}
            		}
            	}finally {
            		// The cursor is closed even if a remove call throws.
            		cursor.close();
            	}
            }
            // Success is reported whether or not any downloads were found or removed.
            messageHandlerHelper.performMessageHandledCallback(wrappingContext, MessageResult.MessageResultSucceeded);
        } else if(messageHandlerHelper.getIntentType() == MessageHandlerHelper.IntentType.MessageRemoved) {
            Log.i(TAG, "Clearing user data and killing the package's processes");
            // User data is cleared first because the process kills below end this receiver.
            wrappingContext.getAmazonPackageManager().clearApplicationUserData(wrappingContext.getPackageName());

            // iterate over all of the processes in our package but skip the current process and kill them
            int myPid = android.os.Process.myPid();
            ActivityManagerWrapper amgr = (ActivityManagerWrapper)wrappingContext.getSystemService("dcp_activity");
            List<ActivityManager.RunningAppProcessInfo> appProcesses = amgr.getRunningAppProcesses();
            if (appProcesses != null) {
                for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    // Skips pid 0 and this process's own pid, and kills only processes whose
                    // package list contains this package; the own process is left for last so the
                    // loop can finish.
                    if (appProcess.pid != 0 && appProcess.pid != myPid && Arrays.asList(appProcess.pkgList).contains(wrappingContext.getPackageName())) {
                        Log.v(TAG, String.format("Killing process %d (%s)", appProcess.pid, appProcess.processName));
                        android.os.Process.killProcess(appProcess.pid);
                    }
                }
            }

            // kill own process
            Log.v(TAG, String.format("Killing own process %d", myPid));
            // Killing its own process ends the receiver, so nothing can run after this call.
            android.os.Process.killProcess(myPid);
        }
    }
}
