package com.amazon.dcp.metrics;

import android.content.Context;
import android.content.pm.PackageManager;

/** Names packages for metrics: Amazon packages by name, others as "ThirdPartyApp". */
public final class AmazonPackageLookup {
    static final String THIRD_PARTY_APP = "ThirdPartyApp";

    private AmazonPackageLookup() {
    }

    /** @return the DET-safe name, "ThirdPartyApp" for other vendors' packages, null if not installed or null */
    public static String packageNameToAmazonFriendlyName(Context context, String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (packageName.startsWith("com.amazon.") || packageName.startsWith("com.lab126.")) {
            return MetricsHelper.sanitizeForDET(packageName);
        }
        return THIRD_PARTY_APP;
    }
}
