/*
 * Persists one string under key ota.inventory.id in the private SharedPreferences file
 * inventory_upload. getStoredInventoryHex returns whatever storeInventoryId last wrote there, or
 * an empty string if nothing was stored.
 */
package com.amazon.dcp.ota;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the current inventory hex
 */
public class InventoryStore {

	private final Context mContext;

	public InventoryStore(Context context) {
		mContext = context;
	}

    public void storeInventoryId(String inventoryId) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("inventory_upload", Context.MODE_PRIVATE).edit();
        editor.putString("ota.inventory.id", inventoryId);
        editor.commit();
       }

    public String getStoredInventoryHex() {
        SharedPreferences store = mContext.getSharedPreferences("inventory_upload", Context.MODE_PRIVATE);
        String hexId = store.getString("ota.inventory.id", "");

        return hexId;
    }
}
