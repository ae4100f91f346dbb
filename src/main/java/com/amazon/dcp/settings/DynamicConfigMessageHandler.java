package com.amazon.dcp.settings;

import android.content.Intent;
import android.util.Log;

import com.amazon.dcp.framework.AmazonIntentService;
import com.amazon.dcp.messaging.MessagingContract;
import com.amazon.dcp.messaging.MessagingHelper;
import com.amazon.dcp.messaging.Response;
import com.amazon.dcp.messaging.TodoV1Message;

/**
 * This service processes dynamic config todo items. Currently, these todoitems will be processed
 * in 2 ways:
 * 
 * SCFG SET todo item processing: the dynamic config payload of the todo item is merged into the
 * Settings provider database.
 * 
 * SCFG DOWNLOAD todo item processing: the settings are downloaded from the cloud and stored.
 */
public class DynamicConfigMessageHandler extends AmazonIntentService {
    private static final String TAG = DynamicConfigMessageHandler.class.getName();
    /** The todoitem topic used for setting dynamic config values. */
    public static final String DYN_CONFIG_TOPIC = MessagingContract.convertTypeActionToTopic("SCFG", "SET");

    public static final String DOWNLOAD_SETTINGS_TOPIC = MessagingContract.convertTypeActionToTopic("SCFG",
            "DOWNLOAD");

    /**
     * Constructor for the DynamicConfigMessageHandler.
     */
    public DynamicConfigMessageHandler() {
        super(DynamicConfigMessageHandler.class.getName());
    }

    /**
     * Handle the todo item carried by the intent. Dynamic config payloads are written to the
     * Settings provider, download requests update the settings from the cloud, and any other
     * topic is answered as unrecognized.
     */
    @Override
    protected void protectedOnHandleIntent(Intent intent) {
        Log.i(TAG, "Processing dynamic config todo item");
        TodoV1Message todoItem = TodoV1Message.constructMessageFromIntent(intent);
        Response response;

        if (todoItem == null) {
            Log.e(TAG, "Failed to construct message from intent.");
        } else {
            if (DYN_CONFIG_TOPIC.equals(todoItem.getTopic())) {
                String textValue = todoItem.getTextValue();
                new DynamicConfigPreferences(this).processDynamicConfigMessage(textValue);
                Log.i(TAG, "Dynamic config preferences changed");
                response = new Response(todoItem.getId(), 1,
                        "Dynamic config preferences changed");
            } else if (DOWNLOAD_SETTINGS_TOPIC.equals(todoItem.getTopic())) {
                response = handleDownloadSettingsTodoItem(todoItem);
            } else {
                Log.e(TAG, "Unrecognized topic");
                response = new Response(todoItem.getId(), 101,
                        "Unrecognized topic");
            }
            MessagingHelper.respondTo(DynamicConfigMessageHandler.this, response);
        }

    }

    private Response handleDownloadSettingsTodoItem(TodoV1Message todoItem) {
        Response response;
        try {
            getCloudSettingsUpdater().updateSettings();
            String responseDesc = "Update settings from cloud succeeded via todo items";
            response = new Response(todoItem.getId(), 1, responseDesc);
            Log.i(TAG, responseDesc);
        } catch (CloudSettingsUpdateException e) {
            int statusCode = 200;
            String responseDesc = "Update settings from cloud failed via todo items due to " + e.getFailure();
            response = new Response(todoItem.getId(), statusCode, responseDesc);
            Log.e(TAG, responseDesc);
        }
        return response;
    }
    
    /**
     * Creates the settings updater used for download todo items.
     * @return A CloudSettingsUpdater.
     */
    protected CloudSettingsUpdater getCloudSettingsUpdater() {
        return new CloudSettingsUpdater(this);
    }
}
