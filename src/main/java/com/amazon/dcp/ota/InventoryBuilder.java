/*
 * Builds the inventory JSON: an optional OS entry, then the trusted packages sorted by name, plus
 * a random inventory id and a source tag. getInventoryUploadString feeds the installed packages to
 * calculateInventory. That method also sets mInventoryHex, a hash of the inventory content, and
 * mInventoryId, which getInventoryHex and getInventoryId return afterwards.
 * addOSAppVersionStateMetrics records the same OS and package version codes as state metrics.
 */
package com.amazon.dcp.ota;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.framework.TrustedPackageManager;
import com.amazon.dcp.metrics.StateDBMetrics;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the inventory JSON for all of the trusted packages
 */
public class InventoryBuilder {

	/**
	 * InventoryUpload reads the id, source, inventory array and per-item name, version code and
	 * version name back out of the JSON through these keys.
	 */
	static final String JSON_INVENTORY = "inventory";
	static final String JSON_INVENTORY_ID = "id";
	static final String JSON_INVENTORY_SOURCE = "source";
	static final String JSON_INVENTORY_SOURCE_VALUE = "dcp";

	static final String JSON_PACKAGE_NAME = "package-name";
	static final String JSON_PACKAGE_VERSION_CODE = "version-code";
	static final String JSON_PACKAGE_VERSION_NAME = "version-name";
	/**
	 * Only the OS entry gets this key, and its value is an empty array.
	 */
	static final String JSON_PACKAGE_SIGNATURE = "signatures";
	static final String JSON_PACKAGE_SIGNATURE_NODE = "signature-";
	static final String JSON_OS_VERSION = "os-version";

	private static final String TAG = InventoryBuilder.class.getName();
	private TrustedPackageManager mTrustedPackageManager;
	private ServiceWrappingContext mContext;
	/**
	 * Both stay null until calculateInventory runs, and each build replaces them.
	 */
	private String mInventoryId;
	private String mInventoryHex;

	public InventoryBuilder(Context context) {
		mContext = new ServiceWrappingContext(context);
		mTrustedPackageManager = (TrustedPackageManager) mContext
                .getSystemService("dcp_trusted_package_man");
	}

	/**
	 * Replaces the manager looked up in the constructor for all later calls.
	 */
	void setTrustedPackageManager(
			TrustedPackageManager trustedPackageManager) {
		mTrustedPackageManager = trustedPackageManager;
	}

	/**
	 * Each call reads the current installed packages and sets a fresh random inventory id.
	 */
	public String getInventoryUploadString() {
		List<PackageInfo> packageInfoList = mTrustedPackageManager
				.getInstalledPackages();

		return calculateInventory(packageInfoList);
	}

	/**
	 * @return JSON representation of the list of trusted packages installed on
	 * the device
	 */
	private String calculateInventory(List<PackageInfo> trustedPackages) {
		JSONObject root = new JSONObject();
		JSONArray inventoryArray = new JSONArray();
		try {

			addOSVersion(inventoryArray);

			// sort by package name
			Collections.sort(trustedPackages, new Comparator<PackageInfo>() {
				@Override
				public int compare(PackageInfo p1, PackageInfo p2) {
					return p1.packageName.compareTo(p2.packageName);
				}
			});

			// add all the packages
			for (PackageInfo pkgInfo : trustedPackages) {
				JSONObject app = new JSONObject();
				app.put(JSON_PACKAGE_NAME, pkgInfo.packageName);

				app.put(JSON_PACKAGE_VERSION_CODE, pkgInfo.versionCode);
				app.put(JSON_PACKAGE_VERSION_NAME, pkgInfo.versionName);

				inventoryArray.put(app);
			}
			// The hex is taken before id and source are added, so it reflects only the OS and
			// package entries. It is String.hashCode in lowercase hex: hash 255 gives "ff", and a
			// negative hash gives eight digits.
			root.put(JSON_INVENTORY, inventoryArray);

			// calculate inventory hex
			mInventoryHex = Integer.toHexString(root.toString().hashCode());
			Log.i(TAG, "Inventory Hex: " + mInventoryHex);

			// get random id
			mInventoryId = getRandomUID();
			Log.i(TAG, "inventory id: " + mInventoryId);

			// Added after hashing, so the random id does not change the hex.
			root.put(JSON_INVENTORY_ID, mInventoryId);
			root.put(JSON_INVENTORY_SOURCE, JSON_INVENTORY_SOURCE_VALUE);
		} catch (JSONException e) {
			Log.e(TAG, "Could not create JSon String : " + e.getMessage(), e);
		}

		return root.toString();
	}

	void addOSVersion(JSONArray inventory) throws JSONException {
		// add the OS version
		int versionCode = getOSVersionCode();
		// A negative build number leaves the OS entry out.
		if (versionCode >= 0) {
			JSONObject os = new JSONObject();
			os.put(JSON_PACKAGE_NAME, getOSPackageName());
			os.put(JSON_PACKAGE_VERSION_NAME, getOSVersionName());
			os.put(JSON_PACKAGE_VERSION_CODE, versionCode);

			// empty list of signatures
			os.put(JSON_PACKAGE_SIGNATURE, new JSONArray());

			inventory.put(os);
		}
	}

	String getOSPackageName() {
		// The OS package name and build number come from the device info service, looked up on
		// each call.
		DeviceInfo di = (DeviceInfo) mContext.getSystemService("dcp_device_info");
		return di.getOSPackageName();
	}

	int getOSVersionCode() {
		DeviceInfo di = (DeviceInfo) mContext.getSystemService("dcp_device_info");
		return di.getBuildNumber();
	}

	/**
	 * Records the version codes of the OS and of the trusted packages as state metrics.
	 */
	public void addOSAppVersionStateMetrics() {
		// add the OS version
		StateDBMetrics.recordStateKeyValue(getOSPackageName(), Integer.toString(getOSVersionCode()));

		// Reads the installed packages again, so this works without a prior
		// getInventoryUploadString call.
		for (PackageInfo pkgInfo : mTrustedPackageManager.getInstalledPackages()) {
			StateDBMetrics.recordStateKeyValue(pkgInfo.packageName, Integer.toString(pkgInfo.versionCode));
		}
	}

	public String getInventoryId() {
		return mInventoryId;
	}

	public String getInventoryHex() {
		return mInventoryHex;
	}

	String getOSVersionName() {
		// The incremental build string serves as the OS version name, while the device-info build
		// number is its version code.
		return Build.VERSION.INCREMENTAL;
	}

	/**
	 * @return String hexadecimal representation of a UUID's hash code
	 */
	String getRandomUID() {
		// A 32-bit hash of a random UUID string, so the result has at most eight hex digits.
		return Integer.toHexString(UUID.randomUUID().toString().hashCode());
	}
}
