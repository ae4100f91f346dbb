package com.amazon.identity.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Build information about this package and the installed SSO package.
 */
public final class BuildInfo {
    private final static String TAG = BuildInfo.class.getName();

    /**
     * Version of SSO built into this package.
     */
    private static final int VERSION = 1966;

    /** Package name used by the SSO Jar file. */
    public static final String SSO_PACKAGE_NAME = "com.amazon.sso";

    /**
     * Returned by {@link #getSSOVersion(Context)} to indicate that SSO could
     * not be found on this device.
     */
    public static final int SSO_NOT_FOUND = -1;

    private BuildInfo() {

    }

    /**
     * Returns the version number of this package.
     * 
     * @return The SSO version this package was built with.
     */
    public static int getVersion() {
        return VERSION;
    }

    /**
     * Returns the version code of the SSO package installed on the current
     * device, or {@link #SSO_NOT_FOUND} if it is not installed.
     */
    public static int getSSOVersion(final Context context) {
        int ssoVersion;
        try {
            final PackageManager pm = context.getPackageManager();
            // Throws NameNotFoundException when the package is absent, which is mapped to
            // SSO_NOT_FOUND below.
            ssoVersion = pm.getPackageInfo(SSO_PACKAGE_NAME, 0).versionCode;
        }
        catch (final PackageManager.NameNotFoundException e) {
            Log.v(TAG, "SSO cannot be found because it is not installed");
            ssoVersion = SSO_NOT_FOUND;
        }

        return ssoVersion;
    }

    /**
     * Logs a warning when this package was built with an older version of SSO
     * than the one installed on the current device.
     * 
     * @param context
     *            The current context.
     */
    public static void checkForStaleVersion(final Context context) {
        final int ssodVersion = getSSOVersion(context);

        // When SSO is not installed, no comparison is made.
        if (ssodVersion != SSO_NOT_FOUND) {
            // Warn if the installed SSO is newer than the one built into this package.
            if (getVersion() < ssodVersion) {
                final String currentPackage = context.getPackageName();
                Log.w(TAG, String.format("The current package "
                        + "(%s) was built with a stale version of SSO "
                        + "(%d) the current version is "
                        + "%d", currentPackage, getVersion(), ssodVersion));
            }
        }
    }
}
