/*
 * Filters what the platform PackageManager reports down to packages trusted at the Signature or
 * System level. Intent queries and package listings put each result through the same two tests:
 * the system flag on its application info, and a signature comparison with this app's own package.
 * getInstalledPackagesFromNames is the exception and applies no trust test. Every method returns a
 * new list, empty rather than null when nothing passes.
 */
package com.amazon.dcp.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.amazon.com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The platform PackageManager, limited to trusted packages: those signed like this app, and
 * system packages. Served as "dcp_trusted_package_man"; also injected.
 */
public class TrustedPackageManager {
    public enum TrustLevel {
        /** Signed with the same certificate as this app. */
        Signature,
        /** Installed on the system image. */
        System
    }

    private final Context mContext;
    private final PackageManager mPackageManager;

    @Inject
    public TrustedPackageManager(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
    }

    public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
        return filterResolveInfos(mPackageManager.queryIntentServices(intent, flags));
    }

    public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        return filterResolveInfos(mPackageManager.queryIntentActivities(intent, flags));
    }

    /** Installed packages trusted at any level. */
    public List<PackageInfo> getInstalledPackages() {
        // Passing every TrustLevel makes the filter accept a package that passes either test.
        return getInstalledPackages(TrustLevel.values());
    }

    /** Installed packages trusted at one of the given levels. */
    public List<PackageInfo> getInstalledPackages(TrustLevel... levels) {
        // Duplicate levels change nothing; an empty array matches no package, so the result is
        // empty.
        List<TrustLevel> wanted = Arrays.asList(levels);
        List<PackageInfo> result = new ArrayList<PackageInfo>();
        for (PackageInfo info : mPackageManager.getInstalledPackages(0)) {
            // A package that passes both tests is still added once, and the system test comes
            // first.
            if ((wanted.contains(TrustLevel.System) && isSystem(info.applicationInfo))
                    || (wanted.contains(TrustLevel.Signature) && isSignedLikeUs(info.packageName))) {
                result.add(info);
            }
        }
        return result;
    }

    /** The installed packages among the given names, trusted or not; missing names are skipped. */
    public List<PackageInfo> getInstalledPackagesFromNames(List<String> names) {
        List<PackageInfo> result = new ArrayList<PackageInfo>();
        for (String name : names) {
            try {
                result.add(mPackageManager.getPackageInfo(name, 0));
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return result;
    }

    private List<ResolveInfo> filterResolveInfos(List<ResolveInfo> infos) {
        List<ResolveInfo> result = new ArrayList<ResolveInfo>();
        if (infos == null) {
            return result;
        }
        for (ResolveInfo info : infos) {
            // A ResolveInfo from a service query carries serviceInfo and one from an activity
            // query carries activityInfo; a result with neither is dropped.
            ComponentInfo component = info.serviceInfo != null ? info.serviceInfo : info.activityInfo;
            if (component != null && isTrusted(component.packageName, component.applicationInfo)) {
                result.add(info);
            }
        }
        return result;
    }

    private boolean isTrusted(String packageName, ApplicationInfo appInfo) {
        return isSystem(appInfo) || isSignedLikeUs(packageName);
    }

    private boolean isSystem(ApplicationInfo appInfo) {
        // A null appInfo counts as not system instead of throwing.
        return appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * This app's own package passes without asking the PackageManager; any other package must get
     * SIGNATURE_MATCH against this app's package, so unsigned, mismatched or missing packages
     * fail.
     */
    private boolean isSignedLikeUs(String packageName) {
        return mContext.getPackageName().equals(packageName)
                || mPackageManager.checkSignatures(mContext.getPackageName(), packageName)
                        == PackageManager.SIGNATURE_MATCH;
    }
}
