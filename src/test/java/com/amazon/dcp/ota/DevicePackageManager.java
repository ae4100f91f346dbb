package com.amazon.dcp.ota;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.RemoteException;

import com.android.amazon.dcp.ota.IAmazonPackageDataObserver;
import com.android.amazon.dcp.ota.IAmazonPackageDeleteObserver;
import com.android.amazon.dcp.ota.IAmazonPackageInstallObserver;
import com.android.amazon.dcp.ota.IAmazonPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the device's "amazon_package" service. A package file here is the text "packageName versionCode";
 * installing it puts that package into the host's package manager and reports success (1).
 */
class DevicePackageManager extends IAmazonPackageManager.Stub {
    private final Context mContext;

    DevicePackageManager(Context context) {
        mContext = context;
    }

    @Override
    public void installPackage(Uri packageURI, IAmazonPackageInstallObserver observer, int flags, String installer)
            throws RemoteException {
        try {
            String[] parts = new String(Files.readAllBytes(new File(packageURI.getPath()).toPath()),
                    StandardCharsets.UTF_8).trim().split(" ");
            PackageInfo info = new PackageInfo();
            info.packageName = parts[0];
            info.versionCode = Integer.parseInt(parts[1]);
            shadowOf(mContext.getPackageManager()).installPackage(info);
            observer.packageInstalled(parts[0], 1);
        } catch (java.io.IOException e) {
            observer.packageInstalled(null, -2);
        }
    }

    @Override
    public void deletePackage(String packageName, IAmazonPackageDeleteObserver observer, int flags) {
    }

    @Override
    public void deleteApplicationCacheFiles(String packageName, IAmazonPackageDataObserver observer) {
    }

    @Override
    public void clearApplicationUserData(String packageName, IAmazonPackageDataObserver observer) {
    }
}
