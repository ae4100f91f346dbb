package com.amazon.dcp.messaging;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.dcp.metrics.UploadMetricsMessageHandler;
import com.amazon.dcp.ota.ResetOTAMessageHandler;

/**
 * The remote command message dispatcher passes remote commands to the
 * appropriate handler.
 */
public class RemoteCommandMessageDispatcher extends BroadcastReceiver
{
    private static final String TAG = RemoteCommandMessageDispatcher.class.getName();

    /**
     * The message scope and type of todo items initially processed
     */
    public static final TodoItemFilter TODO_ITEM_FILTER =
            new TodoItemFilter("SND", "CMND");

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (null == intent)
        {
            Log.e(TAG, "Ignoring null intent");
        }
        else if (!"com.amazon.dcp.messaging.actions.HANDLE_MESSAGE".equals(intent.getAction()))
        {
            Log.v(TAG, "Ignoring non handle-message intent");
        }
        else
        {
            Log.i(TAG, "Processing remote command todo item");
            AndroidTodoItem todoItem =
                    new MessageHandlerHelper(TODO_ITEM_FILTER, intent).
                            getTodoItem();

            if (ResetOTAMessageHandler.canHandleTodoItem(todoItem))
            {
                // Setting the component on the incoming intent keeps its data for the handler;
                // because this branch comes first, an item both handlers accept goes to the OTA
                // reset handler.
                intent.setComponent(new ComponentName(context,
                        ResetOTAMessageHandler.class));
                context.sendBroadcast(intent);
            }
            else if (UploadMetricsMessageHandler.canHandleTodoItem(todoItem))
            {
                intent.setComponent(new ComponentName(context,
                        UploadMetricsMessageHandler.class));
                context.startService(intent);
            }
            else
            {
                Log.e(TAG, "No handler for this remote command todo item");
            }
        }
    }
}
