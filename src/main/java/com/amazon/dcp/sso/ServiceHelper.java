package com.amazon.dcp.sso;

import android.content.Context;
import android.os.Binder;

import java.util.Arrays;

/**
 * Names the app behind the current binder call, for log messages.
 */
public final class ServiceHelper {

    private ServiceHelper() {
    }

    /** The package(s) of the calling uid; this app's own when not inside a binder call. */
    public static String getPackageNameFromUID(final Context context) {
        String[] packages = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (packages == null) {
            return "uid " + Binder.getCallingUid();
        }
        return packages.length == 1 ? packages[0] : Arrays.toString(packages);
    }
}
