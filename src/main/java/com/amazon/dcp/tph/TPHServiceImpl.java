package com.amazon.dcp.tph;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.framework.TrustedPackageManager;
import com.amazon.dcp.settings.SettingString;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 Implementation for the API to retrieve information about TPH device types.
*/
public class TPHServiceImpl {
	private final static String TAG = TPHServiceImpl.class.getName();
	/**
	 * Keyed by device type, so there is at most one recorded client per type.
	 */
	private HashMap<String, TPHClient> mTPHClients = new HashMap<String, TPHClient>();
	private Context mContext;
	private TrustedPackageManager mTrustedPackageManager = null;
	private InetAddress mDeviceIpAddress = null;
	private String mDeviceMacAddress = null;
	private String mDeviceSerialNumber = null;


	/**
	 * Must run before start(). IP, MAC and serial are read once here, so later network changes
	 * need another configure. mContext is assigned first because getDeviceMacAddress reads it.
	 */
	public void configureTPHService(Context context) {
		Log.i(TAG, "Configuring the TPHService");
		mContext = context;
		mTrustedPackageManager = new TrustedPackageManager(mContext);
		mDeviceIpAddress = getDeviceIpAddress();
		mDeviceMacAddress = getDeviceMacAddress();
		mDeviceSerialNumber = DeviceInfoHolder.getInstance(context).getDeviceSerialNumber();
	}

	/**
	 * Looks up the device type of each TPH client info provider service and creates a new TPH client for each
	 * device type, then starts all clients.
	 * There could be multiple Services/Components exposing the same device type. We build the last one discovered for
	 * each deviceType. The last here is defined by the order in which we discover the components.
	 * Clients that cannot be configured are skipped.
	 */
	public void start() {
		for (ResolveInfo service : getInfoProviderServices()) {
			ComponentName compName = new ComponentName(
					service.serviceInfo.packageName, service.serviceInfo.name);

			String deviceTypeSettingsKey = getClientDeviceTypeFromSettings(compName.getPackageName());
			try {
				handleNewTPHClient(compName, deviceTypeSettingsKey);
			} catch (TPHClientException e) {
				Log.e(TAG, String.format("Skipping TPH client for %s: %s", service.serviceInfo.packageName, e.getMessage()));
			}
		}

		// Starts every recorded client, including clients recorded by earlier start() calls.
		for (Map.Entry<String, TPHClient> entry : mTPHClients.entrySet()) {
			TPHClient client = entry.getValue();
			client.start();
		}
	}

	/**
	 * Rejects a null component or a null or empty device type before any client is created.
	 */
	void handleNewTPHClient(ComponentName comp_name, String deviceTypeSettingsKey) throws TPHClientException {
		if (comp_name == null || deviceTypeSettingsKey == null || deviceTypeSettingsKey.isEmpty()) {
			throw new TPHClientException("TPHClient could not be constructed due to invalid device type " +
					"or component name");
		}
		TPHClient client = createTPHClient(comp_name, deviceTypeSettingsKey, "com.amazon.dcp.tph.action.TPH_PHONE_HOME");
		// End any client already registered for this device type
		final String mDeviceType = client.mDeviceType;
		TPHClient foundTPHClient = mTPHClients.get(mDeviceType);
		if(foundTPHClient != null){
			foundTPHClient.end();
		}
		client.setClientIP(mDeviceIpAddress);
		client.setClientMac(mDeviceMacAddress);
		client.setDeviceSerialNumber(mDeviceSerialNumber);
		client.setContext(mContext);
		client.configure();
		recordClient(client);
	}

	/**
	 * Get the number of recorded TPH clients.
	 *
	 * @return The number of clients, or 0 if there is no client map.
	 */
	public int getNumberOfTPHClients(){
		return (mTPHClients == null) ? 0 : mTPHClients.size();
	}

	protected List<ResolveInfo> getInfoProviderServices() {
		Intent infoProviderIntent = new Intent("com.amazon.dcp.tph.action.TPHClientInfoProvider");
		List<ResolveInfo> infoProviderServices = mTrustedPackageManager.queryIntentServices(infoProviderIntent,
				PackageManager.GET_META_DATA);
		Log.v(TAG, "Total Number of services found are "
				+ String.valueOf(infoProviderServices.size()));
		return infoProviderServices;
	}


	/**
	 * Returns the first address that is neither loopback nor link-local, in interface enumeration
	 * order; it may be IPv4 or IPv6. Returns null if none is found or the lookup fails.
	 */
	protected InetAddress getDeviceIpAddress(){
		// If not found, the ipAddress will be null
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
						return inetAddress;
					}
				}
			}
		} catch (SocketException e) {
			Log.e(TAG, "The following error occurred: error getting client ip Address, " + e.getMessage());
		}
		return null;
	}

	protected String getDeviceIpAddressString(){
		InetAddress deviceipAddress = getDeviceIpAddress();
		return deviceipAddress != null ? deviceipAddress.getHostAddress(): null;
	}

	/**
	 * Returns null when the WifiManager or its connection info is unavailable. Requires mContext
	 * to be set.
	 */
	protected String getDeviceMacAddress(){
		String clientMac = null;
		final WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if(wifiMan == null) {
			Log.e(TAG, "Failed to retrieve the wifi manager");
		} else {

			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			if (wifiInf == null) {
				Log.e(TAG, "Failed to retrieve the wifi info");
			} else {
				clientMac = wifiInf.getMacAddress();
			}
		}
		return clientMac;
	}

	void recordClient(TPHClient client) {
			mTPHClients.put(client.mDeviceType, client);
	}

	protected TPHClient createTPHClient(ComponentName compName, String deviceType,
										String todoIntentAction) {
		return new TPHClient(compName, deviceType, todoIntentAction);
	}

	HashMap<String, TPHClient> getTPHClients(){ return mTPHClients; }

	/**
	 * This method will first check if the packageName calling into the code is the same as the package running
	 * the service.
	 * If the packageName matches, then read and return the device type from DeviceInfoHolder
	 * otherwise, read the setting named after the package name plus .dms_string.
	 * Returns null if that setting is not present.
	 */
	protected String getClientDeviceTypeFromSettings(String packageName) {
		String key= "";
		//Reading other than itself
		if (mContext.getPackageName().equals(packageName)){ // same package
			key = DeviceInfoHolder.getInstance(mContext).getDeviceType();
		} else {
			key = packageName + ".dms_string";
			key = new SettingString(key, null).getValue();
		}
		return key;
	}
}
