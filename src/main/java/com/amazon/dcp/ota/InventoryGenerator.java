package com.amazon.dcp.ota;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.SettingStringListFactory;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.TrustedPackageManager;
import com.amazon.devicesoftwaretracking.Inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Generates a list of installed software inventory items.
 */
public class InventoryGenerator {

    /**
     * Uses the fully qualified class name as the log tag.
     */
    private static final String TAG = InventoryGenerator.class.getName();

    /** Setting for packages to send that aren't System or Signature */
    private static final String UNTRUSTED_APP_WHITELIST_KEY =
        "ota.inventory.untrusted_app_whitelist";

    private final InventoryFactory mInventoryFactory;
    private final DeviceInfo mDeviceInfo;
    private final TrustedPackageManager mTrustedPackageManager;
    private final SettingStringListFactory mSettingStringListFactory;

    /**
     * @param inventoryFactory
     *            Factory to construct {@link Inventory} objects
     * @param deviceInfo
     *            System device information
     * @param trustedPackageManager
     *            Facility for retrieving installed package/application meta data according to trust level
     * @param settingStringListFactory
     *            Factory for retrieving config setting from Setting Service
     */
    @Inject
    public InventoryGenerator(final InventoryFactory inventoryFactory,
            final DeviceInfo deviceInfo, final TrustedPackageManager trustedPackageManager,
            final SettingStringListFactory settingStringListFactory) {
        mInventoryFactory = inventoryFactory;
        mDeviceInfo = deviceInfo;
        mTrustedPackageManager = trustedPackageManager;
        mSettingStringListFactory = settingStringListFactory;
    }

    /**
     * This method returns a list of the System's build inventory
     * 
     * @return A list of all installed software
     */
    public List<Inventory> generateInventory() {
        // The OS entry always comes first, followed by the packages in name order.
        final List<Inventory> inventoryList = new ArrayList<Inventory>();
        appendOSVersion(inventoryList);
        appendAppVersions(inventoryList);
        return inventoryList;
    }

    /**
     * Append OS version to given list
     * 
     * @param inventoryList
     *            List to add OS version
     */
    private void appendOSVersion(final List<Inventory> inventoryList) {
        final Inventory entry = mInventoryFactory.create();
        entry.setSoftwareComponentId(mDeviceInfo.getOSPackageName());
        // The build number is widened to long for the version code field, so no value is lost.
        entry.setSoftwareComponentVersionCode((long) mDeviceInfo.getBuildNumber());
        inventoryList.add(entry);
        logVersionInfo(mDeviceInfo.getOSPackageName(), mDeviceInfo.getBuildNumber(), mDeviceInfo.getBuildName());
    }

    /**
     * Append application versions to given list
     * 
     * @param inventoryList
     *            List to add application versions
     */
    private void appendAppVersions(final List<Inventory> inventoryList) {
        // Each package becomes one entry keyed by its package name. Nothing here removes
        // duplicates, so a package returned by both queries yields two entries.
        for (final PackageInfo packageinfo : getInstalledPackages()) {
            final Inventory entry = mInventoryFactory.create();
            entry.setSoftwareComponentId(packageinfo.packageName);
            entry.setSoftwareComponentVersionCode((long) packageinfo.versionCode);
            inventoryList.add(entry);
            logVersionInfo(packageinfo.packageName, packageinfo.versionCode, packageinfo.versionName);
        }
    }

    /**
     * Get list of all trusted packages and whitelisted untrusted packages sorted in ascending alphabetical order
     * 
     * @return Sorted list of all trusted packages and whitelisted untrusted packages
     */
    private List<PackageInfo> getInstalledPackages() {
        final List<PackageInfo> packageInfoList = new ArrayList<PackageInfo>();
        packageInfoList.addAll(mTrustedPackageManager.getInstalledPackages(
            TrustedPackageManager.TrustLevel.Signature, TrustedPackageManager.TrustLevel.System));
        // Untrusted packages are included only if they are named in the whitelist setting. With
        // the empty default, this adds nothing.
        packageInfoList.addAll(mTrustedPackageManager.getInstalledPackagesFromNames(
            getUntrustedAppWhitelist()));
        // Gives a fixed order independent of query order. String.compareTo is case-sensitive, so
        // "Z.app" sorts before "a.app". A null packageName would throw NullPointerException.
        Collections.sort(packageInfoList, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo lhs, PackageInfo rhs) {
                return lhs.packageName.compareTo(rhs.packageName);
            }
        });
        return packageInfoList;
    }

    /**
     * @return The result of {@link #UNTRUSTED_APP_WHITELIST_KEY}. Default is {@link Collections#emptyList()}
     */
    private List<String> getUntrustedAppWhitelist() {
        // A new setting object is created on every call rather than cached in a field.
        return mSettingStringListFactory.create(UNTRUSTED_APP_WHITELIST_KEY,
            Collections.<String> emptyList()).getValue();
    }

    /**
     * Log version information
     * 
     * @param packageName
     *            Name of package to log
     * @param versionCode
     *            Version code to log
     * @param versionName
     *            Version name to log
     */
    private void logVersionInfo(final String packageName, final int versionCode,
            final String versionName) {
        // The version name is optional. For "1.0" the line reads "com.example 42 (1.0)". For a
        // null or empty name it reads "com.example 42 " with a trailing space.
        String formattedVersionName = "";
        if (null != versionName && !versionName.isEmpty()) {
            formattedVersionName = String.format("(%s)", versionName);
        }
        Log.i(TAG, String.format("%s %d %s", packageName, versionCode, formattedVersionName));
    }
}
