/*
 * Installs one downloaded app update through a package-manager system service looked up by name.
 * doInstall starts the install with the replace-existing flag and blocks the calling thread on a
 * latch until the observer callback stores the return code. It then maps that code to an
 * OTAException: insufficient storage and dexopt failures get their own failure kinds, and any
 * other code but success becomes a general process failure. checkInstallSuccess separately
 * compares the installed version code with the update's.
 */
package com.amazon.dcp.ota;

import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.framework.DCPGuiceHelper;
import com.android.amazon.dcp.ota.IAmazonPackageInstallObserver;
import com.android.amazon.dcp.ota.IAmazonPackageManager;

import java.util.concurrent.CountDownLatch;

/** Installs an app update through the device's package-manager service ("amazon_package"). */
public class AppUpdateInstaller extends UpdateInstaller {
    private static final String TAG = AppUpdateInstaller.class.getName();
    static final String PACKAGE_MANAGER_SERVICE = "amazon_package";
    /**
     * These are the return codes and the flag value exchanged with the package-manager service.
     */
    private static final int INSTALL_SUCCEEDED = 1;
    private static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = -4;
    private static final int INSTALL_FAILED_DEXOPT = -11;
    private static final int INSTALL_REPLACE_EXISTING = 2;

    AppUpdateInstaller(Context context, LegacyUpdate update) {
        super(context, update);
    }

    /** Whether the package's processes are unimportant enough for it to be replaced now. */
    public static boolean okToInstall(Context context, String packageName) {
        return !DCPGuiceHelper.getInstance(context, AppImportanceThreshold.class).isAppTooImportantToInstall(packageName);
    }

    @Override
    public void doInstall() throws OTAException, InterruptedException {
        IAmazonPackageManager packageManager = (IAmazonPackageManager) mContext.getApplicationContext()
                .getSystemService(PACKAGE_MANAGER_SERVICE);
        // A one-element array lets the anonymous observer store the return code. countDown runs
        // after that store, so the value is visible once await returns.
        final int[] result = new int[1];
        final CountDownLatch done = new CountDownLatch(1);
        try {
            packageManager.installPackage(Uri.fromFile(localFile()), new IAmazonPackageInstallObserver.Stub() {
                @Override
                public void packageInstalled(String packageName, int returnCode) {
                    result[0] = returnCode;
                    done.countDown();
                }

                @Override
                public IBinder asBinder() {
                    return this;
                }
            }, INSTALL_REPLACE_EXISTING, mContext.getPackageName());
        } catch (RemoteException e) {
            throw new OTAException(OTAFailure.InstallProcessUpdatesFailure, e);
        }
        // Waits with no timeout; an InterruptedException propagates to the caller.
        done.await();
        Log.i(TAG, String.format("Install of %s returned %d", mUpdate.getPackageName(), result[0]));
        // Example: code -4 raises the insufficient-storage failure and 1 returns normally. Code -2
        // becomes InstallProcessUpdatesFailure with "Install returned -2".
        if (result[0] == INSTALL_FAILED_INSUFFICIENT_STORAGE) {
            throw new OTAException(OTAFailure.InstallApplicationFailureInsufficientStorage);
        } else if (result[0] == INSTALL_FAILED_DEXOPT) {
            throw new OTAException(OTAFailure.InstallApplicationFailureDexopt);
        } else if (result[0] != INSTALL_SUCCEEDED) {
            throw new OTAException(OTAFailure.InstallProcessUpdatesFailure, "Install returned " + result[0]);
        }
    }

    /** Succeeds when the installed version is the update's version. */
    @Override
    public void checkInstallSuccess() throws OTAException {
        int installed = DCPGuiceHelper.getInstance(mContext, VersionCodeHelper.class).getInstalledVersionCode(mUpdate);
        if (installed != mUpdate.getPackageVersionCode()) {
            throw new OTAException(OTAFailure.InstallProcessUpdatesFailure, "Installed version " + installed);
        }
    }
}
