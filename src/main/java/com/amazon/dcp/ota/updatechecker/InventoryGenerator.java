/*
 * Builds the software inventory sent with an update check. The list holds three parts in order:
 * first the OS package and its build number, then one entry per package returned by the trusted
 * package manager, sorted by name, then a version-0 placeholder for each configured future app
 * that is not installed. The package queries cover signature- or system-trusted packages plus any
 * installed packages named in two settings lists, a whitelist and the future-app list. Every entry
 * is logged as it is added, and the settings lists are re-read on each call.
 */
package com.amazon.dcp.ota.updatechecker;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.SettingStringListFactory;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.TrustedPackageManager;
import com.amazon.dcp.ota.InventoryFactory;
import com.amazon.devicesoftwaretracking.Inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class InventoryGenerator
{
    private static final String TAG = InventoryGenerator.class.getName();

    /**
     * Settings list of package names to include even though they lack signature or system trust.
     */
    private static final String UNTRUSTED_APP_WHITELIST_KEY = "ota.inventory.untrusted_app_whitelist";
    /**
     * Settings list of package names the server should treat as wanted even before they are
     * installed.
     */
    private static final String FUTURE_APPS_TO_INSTALL_KEY = "ota.inventory.future_apps_to_install";
    /**
     * Version sent for a future app that is not yet installed.
     */
    private static final long DEFAULT_FUTURE_APP_VERSION_NUMBER = 0;

    private final InventoryFactory mInventoryFactory;
    private final DeviceInfo mDeviceInfo;
    private final TrustedPackageManager mTrustedPackageManager;
    private final SettingStringListFactory mSettingStringListFactory;

    @Inject
    public InventoryGenerator(final InventoryFactory inventoryFactory, final DeviceInfo deviceInfo,
                              final TrustedPackageManager trustedPackageManager,
                              final SettingStringListFactory settingStringListFactory)
    {
        mInventoryFactory = inventoryFactory;
        mDeviceInfo = deviceInfo;
        mTrustedPackageManager = trustedPackageManager;
        mSettingStringListFactory = settingStringListFactory;
    }

    public List<Inventory> generateInventory()
    {
        List<Inventory> inventoryList = new ArrayList<Inventory>();

        appendOSVersion(inventoryList);
        appendAppVersions(inventoryList);
        appendFutureAppsThatAreNotAlreadyInstalled(inventoryList);

        return inventoryList;
    }

    private void appendOSVersion(final List<Inventory> inventoryList)
    {
        Inventory i = mInventoryFactory.create();
        i.setSoftwareComponentId(mDeviceInfo.getOSPackageName());
        // The build number is widened to long because the inventory stores version codes as long.
        i.setSoftwareComponentVersionCode((long) mDeviceInfo.getBuildNumber());
        inventoryList.add(i);
        logVersionInfo(mDeviceInfo.getOSPackageName(), mDeviceInfo.getBuildNumber(), mDeviceInfo.getBuildName());
    }

    private void appendAppVersions(final List<Inventory> inventoryList)
    {
        // Packages arrive already sorted by name, so the app entries follow the OS entry in
        // alphabetical order.
        for (PackageInfo packageInfo : getInstalledPackages()) {
            final Inventory i = mInventoryFactory.create();
            i.setSoftwareComponentId(packageInfo.packageName);
            i.setSoftwareComponentVersionCode((long) packageInfo.versionCode);
            inventoryList.add(i);
            logVersionInfo(packageInfo.packageName, packageInfo.versionCode, packageInfo.versionName);
        }
    }

    private void appendFutureAppsThatAreNotAlreadyInstalled(final List<Inventory> inventoryList)
    {
        // getFutureAppList returns a fresh ArrayList, so the iterator removal below never alters
        // the list held by the setting.
        List<String> futureApps = getFutureAppList();

        // Returning early here skips the package queries when no future apps are configured.
        if (futureApps.size() == 0) {
            return;
        }

        // Installed future apps are already in this list, through the name lookup in
        // getInstalledPackages, and appendAppVersions has given them their real version codes.
        List<PackageInfo> installedPackages = getInstalledPackages();
        // None of the future apps that are installed should be included in this set. Remove any that are installed.
        {
            // A hash set gives constant-time membership checks for the removal loop that follows.
            HashSet<String> installedPackageNamesSet = new HashSet<String>(installedPackages.size());

            for (PackageInfo install : installedPackages) {
                installedPackageNamesSet.add(install.packageName);
            }

            // Example: future apps [a, b] with b installed leaves [a], so b is not listed a second
            // time with version 0.
            for (Iterator<String> it = futureApps.iterator(); it.hasNext(); ) {
                String futureApp = it.next();
                if (installedPackageNamesSet.contains(futureApp)) {
                    it.remove();
                }
            }
        }

        for (String futureApp : futureApps) {
            Inventory i = mInventoryFactory.create();
            i.setSoftwareComponentId(futureApp);
            i.setSoftwareComponentVersionCode(DEFAULT_FUTURE_APP_VERSION_NUMBER);
            inventoryList.add(i);
            // The Long version code is narrowed with intValue because logVersionInfo takes an int.
            logVersionInfo(i.getSoftwareComponentId(), i.getSoftwareComponentVersionCode().intValue(), "Future App");
        }
    }

    private List<PackageInfo> getInstalledPackages()
    {
        List<PackageInfo> packages = new ArrayList<PackageInfo>();

        // Starts with packages at signature or system trust level, then adds installed packages
        // looked up by name from the whitelist and the future-app list.
        packages.addAll(mTrustedPackageManager.getInstalledPackages(TrustedPackageManager.TrustLevel.Signature,
                TrustedPackageManager.TrustLevel.System));
        packages.addAll(mTrustedPackageManager.getInstalledPackagesFromNames(getUntrustedAppWhitelist()));
        packages.addAll(mTrustedPackageManager.getInstalledPackagesFromNames(getFutureAppList()));
        // Sorting by package name gives the inventory a fixed order whatever order the queries
        // return.
        Collections.sort(packages, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo info, PackageInfo info2) {
                return info.packageName.compareTo(info2.packageName);
            }
        });
        return packages;
    }

    private List<String> getFutureAppList()
    {
        List<String> futureApps = new ArrayList<String>();
        // The setting's list is copied into a new modifiable list, so callers may remove entries
        // from it.
        futureApps.addAll(mSettingStringListFactory.create(FUTURE_APPS_TO_INSTALL_KEY, Collections.<String>emptyList())
                                                   .getValue());

        return futureApps;
    }

    private List<String> getUntrustedAppWhitelist()
    {
        // Unlike getFutureAppList, this returns the setting's value without copying it.
        return mSettingStringListFactory.create(UNTRUSTED_APP_WHITELIST_KEY, Collections.<String>emptyList())
                                        .getValue();
    }

    /**
     * Example: ("pkg", 12, "1.2") logs "pkg 12 (1.2)", while a null or empty version name leaves a
     * trailing blank instead of the parentheses.
     */
    private void logVersionInfo(String packageName, int versionCode, String versionString)
    {
        String versionStr = "";
        if (versionString != null && !versionString.isEmpty()) {
            versionStr = String.format("(%s)", versionString);
        }
        Log.i(TAG, String.format("%s %d %s", packageName, versionCode, versionStr));
    }
}
