package com.amazon.dcp.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public final class BuildInfo {

    public static final String DCP_PACKAGE_NAME = "com.amazon.dcp";
    private static final String TAG = BuildInfo.class.getName();
    public static final int DCP_NOT_FOUND = -1;

    private BuildInfo() {
        // Do not instanciate
    }

    /**
     * This only logs. It returns without a warning when DCP is absent or its signature does not
     * match.
     */
    public static void checkForStaleVersion(final Context context) {
        final int dcpVersion = getDcpVersion(context);
        if (dcpVersion == DCP_NOT_FOUND) {
            return;
        }

        // It warns only when this package was built against an older version than the installed
        // one. A newer build is not reported.
        if (getVersion() < dcpVersion) {
            final String packageName = context.getPackageName();
            Log.w(TAG, String.format("The current package (%s) was built with a stale version of DCP (%d) the current version is %d", packageName, getVersion(), dcpVersion));
        }
    }

    /**
     * Returns the current version of the DCP sdk used to build this package
     * @return the DCP sdk version
     */
    public static int getVersion() {
        return 2429;
    }

    public static int getDcpVersion(final Context context) {
        int dcpVersion = DCP_NOT_FOUND;

        /*
         * The installed DCP package is only trusted if its signature matches the signature
         * of the calling package.
         */
        final PackageManager pm = context.getPackageManager();
        // A signature mismatch returns DCP_NOT_FOUND, exactly as if the package were not
        // installed.
        if (pm.checkSignatures(DCP_PACKAGE_NAME, context.getPackageName()) != PackageManager.SIGNATURE_MATCH) {
            return dcpVersion;
        }

        try {
            dcpVersion = pm.getPackageInfo(DCP_PACKAGE_NAME, 0).versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            // The not-installed case falls through and returns DCP_NOT_FOUND (-1).
            Log.v(TAG, "DCP cannot be found because it is not installed");
        }

        return dcpVersion;
    }
}
