package com.amazon.dcp.metrics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.framework.TrustedPackageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes package information (versionName and versionCode) to an upload cache.
 */
public class PackageInfoCollector extends DeviceEventCollector {
	/**
	 * Class.toString() puts "class " before the name, so the tag carries that prefix.
	 */
	private final static String TAG = PackageInfoCollector.class.toString();
	
	private final DeviceInfo mDeviceInfo;
	private final TrustedPackageManager mPackageManger;

	public PackageInfoCollector(Context context) {
		super("PackageInventory", context);
		
		mPackageManger = buildTrustedPackageManager(context);
		mDeviceInfo = DeviceInfoHolder.getInstance(context);
	}

	/**
	 * Writes the list of installed packages (and OS) to the log, one record per
	 * package with its version name (':' replaced by '_') and version code.
	 */
	@Override
	public DeviceEventUploadCache.EntryInfo writeEventRecords(DetLogWriter logWriter) throws IOException {
		ArrayList<PackageInfo> packages = new ArrayList<PackageInfo>();
		// The OS goes first as a pseudo-package named "OS", built from the device build name and
		// number.
		packages.add(getOSInfo());
		packages.addAll(mPackageManger.getInstalledPackages());

		for (PackageInfo pinfo : packages) {
			String versionName = pinfo.versionName;
			String packageName = pinfo.packageName;

			// Null names become empty strings, so replace() below cannot throw and every package
			// still gets a record.
			if (versionName == null) {
				versionName = "";
			}
			if (packageName == null) {
				packageName = "";
			}

			Map<String, String> extendedData = new HashMap<String, String>();
			// For example "1.0:beta" is written as "1.0_beta".
			extendedData.put("VersionName", versionName.replace(':', '_'));
			extendedData.put("VersionCode", Integer.toString(pinfo.versionCode));

			// A failed write is only logged. The loop goes on and the entry info is still
			// returned.
			if (!logWriter.writeLine(packageName, extendedData)) {
				Log.e(TAG, "Error adding inventory record");
			}
		}

		return DeviceEventUploadCache.EntryInfo.createWithTimestamp("PackageInventory",
				DeviceEventUploadCache.UploadPriority.High);
	}

	/**
	 * Reconstructs package information from the part of device information
	 * 
	 * @return instance of {@link android.content.pm.PackageInfo} filled with
	 *         required data.
	 */
	public PackageInfo getOSInfo() {
		PackageInfo osPack = new PackageInfo();
		osPack.packageName = "OS";
		osPack.versionName = mDeviceInfo.getBuildName();
		osPack.versionCode = mDeviceInfo.getBuildNumber();
		return osPack;
	}

	/**
	 * Builds instance of {@link TrustedPackageManager}. Can be overridden by subclasses.
	 * 
	 * @param context of TrustedPackageManager
	 * @return instance of {@link TrustedPackageManager}
	 */
	protected TrustedPackageManager buildTrustedPackageManager(Context context) {
	    return new TrustedPackageManager(context);
	}
}
