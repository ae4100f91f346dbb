package com.amazon.dcp.metrics;

import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Logcat tag filters: bare tags, or "*" (LogcatCommand adds the level). */
public final class FilterHelpers {
    private static final Pattern VALID_FILTER = Pattern.compile("^(\\*|[^\\s:*]+)$");

    private FilterHelpers() {
    }

    /** The tags of this app's own components' log lines: they log under their class names. */
    public static List<String> getDCPFilters(Context context) {
        List<String> filters = new ArrayList<String>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS
                            | PackageManager.GET_PROVIDERS);
            for (ComponentInfo[] components : new ComponentInfo[][] {info.activities, info.services,
                    info.receivers, info.providers}) {
                if (components != null) {
                    for (ComponentInfo component : components) {
                        filters.add(component.name);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
        }
        return filters;
    }

    public static boolean isValidFilter(String filter) {
        return filter != null && VALID_FILTER.matcher(filter).matches();
    }
}
