package com.amazon.dcp.metrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Logcat tag filters: bare tags, or "*" (LogcatCommand adds the level). */
public final class FilterHelpers {
    private static final Pattern VALID_FILTER = Pattern.compile("^(\\*|[^\\s:*]+)$");

    private FilterHelpers() {
    }

    /** The tags of this app's own log lines (its classes log under their class names). */
    public static List<String> getDCPFilters(Context context) {
        List<String> filters = new ArrayList<String>();
        filters.add(context.getPackageName());
        return filters;
    }

    public static boolean isValidFilter(String filter) {
        return filter != null && VALID_FILTER.matcher(filter).matches();
    }
}
