package com.amazon.dcp.ota;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.dcp.messaging.MessagingHelper;
import com.amazon.dcp.messaging.OdotQueueMessageException;
import com.amazon.dcp.messaging.ReplaceExistingOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Primarily responsible for pushing messages to ODOT
 */
public class InventoryUpload {

	private static final String TAG = InventoryUpload.class.getName();

	/**
	 * The InventoryUpload object has the ability to process callbacks after a successful
	 * or failed upload of the inventory.
	 */
	public static interface Listener {
	    /**
	     * Called after the inventory has been uploaded successfully.
	     */
	    public void success();

	    /**
	     * Execute when inventory upload has failed.
	     */
	    public void failure();
	}

	private Context mContext;
	private InventoryStore mInventoryStore;
	private String mInventoryJsonString=null;

	/**
	 * @param inventoryJsonString the JSON string to upload to ODOT.
	 */
	public InventoryUpload(Context context, String inventoryJsonString) {
		// Both arguments are required.
		if (context == null || inventoryJsonString == null) {
			throw new IllegalArgumentException();
		}

		mContext = context;
        mInventoryStore = new InventoryStore(context);

	    mInventoryJsonString = inventoryJsonString;
	}

	public void uploadInventory(Listener callback) {
        // Falls back to the raw JSON if the summary cannot be built.
        String compactJsonString = mInventoryJsonString;
        try {
            StringBuilder compactJsonStringBuilder = new StringBuilder();

            JSONObject inventoryJsonObject = new JSONObject(mInventoryJsonString);
            // Expects id and source to be strings and each item's version code to be an Integer,
            // as InventoryBuilder writes them. The version name is optional.
            String inventoryDetails = String.format("Uploading inventory %s, source: %s\n",
            		(String)inventoryJsonObject.get(InventoryBuilder.JSON_INVENTORY_ID),
            		(String)inventoryJsonObject.get(InventoryBuilder.JSON_INVENTORY_SOURCE));
            compactJsonStringBuilder.append(inventoryDetails);

            JSONArray inventory = inventoryJsonObject.getJSONArray(InventoryBuilder.JSON_INVENTORY);
            for (int inventoryIdx = 0; inventoryIdx < inventory.length(); inventoryIdx++) {
            	JSONObject inventoryItem = (JSONObject) inventory.get(inventoryIdx);
            	String itemDetails = String.format("\t%s %d %s\n",
                		(String)inventoryItem.get(InventoryBuilder.JSON_PACKAGE_NAME),
                		(Integer)inventoryItem.get(InventoryBuilder.JSON_PACKAGE_VERSION_CODE),
                		inventoryItem.has(InventoryBuilder.JSON_PACKAGE_VERSION_NAME) ?
                		String.format("(%s)", (String)inventoryItem.get(InventoryBuilder.JSON_PACKAGE_VERSION_NAME)) : "");
            	compactJsonStringBuilder.append(itemDetails);
            }

            compactJsonString = compactJsonStringBuilder.toString();
        } catch (JSONException jse) {
            Log.e(TAG, "Could not generate compact JSON String. " + jse.getMessage(), jse);
        }

        // Splits on LF or CRLF so each summary line becomes its own log entry.
        for (String line : compactJsonString.split("\\r?\\n")) {
            Log.i(TAG, line);
        }

        try {
            MessagingHelper.queueMessage(mContext, "OTA.inventory", mInventoryJsonString.getBytes(), new ReplaceExistingOption());
            InventoryUpload.flushMessages(mContext);
            // success() fires once the message is queued and a flush is requested, not on
            // delivery. When queueing fails, the error is logged and the listener gets failure().
            callback.success();
        } catch (OdotQueueMessageException oqme) {
            Log.e(TAG, "Inventory upload message was not queued due to " + oqme.getMessage());
            callback.failure();
        }
	}

    public static void flushMessages(Context context) {
        // Ask the messaging service to flush the queued messages right away
        final Intent flushMessagesIntent = new Intent("com.amazon.dcp.messaging.action.FLUSH_MESSAGES");
        flushMessagesIntent.setPackage(context.getPackageName());
        try {
            ComponentName result = context.startService(flushMessagesIntent);
            // startService returns null when no matching service exists.
            if (result == null) {
                Log.e(TAG, "flushMessages: Start service returned null");
            }
        } catch (SecurityException se) {
            Log.e(TAG, "flushMessages: SecurityException when trying to start service " + se.getMessage());
        }
    }

	/**
	 * True when the stored value is absent or differs from the given one.
	 */
	public boolean isUploadRequired(String inventoryId) {
		String storedInventoryId = getStoredInventoryHex();
		return (storedInventoryId == null) || (storedInventoryId.compareTo(inventoryId) != 0);
	}

	/**
	 * @return  String the hex representation of the last
	 * stored inventory, or an empty string if there was not one stored
	 */
	protected String getStoredInventoryHex() {
		return mInventoryStore.getStoredInventoryHex();
	}
}
