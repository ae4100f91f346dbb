/*
 * Small string helpers: joining items with a separator, and a null-or-empty test.
 */
package com.amazon.dcp.framework;

import java.util.Arrays;
import java.util.Collection;

public final class StringUtils {
    private StringUtils() {
    }

    public static String join(String separator, Collection<?> items) {
        StringBuilder sb = new StringBuilder();
        // The flag puts the separator only between items: "a", "b", "c" joined with ", " give "a,
        // b, c", one item gives just that item, and none gives an empty string. A null item
        // appends as "null".
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append(item);
        }
        return sb.toString();
    }

    public static String join(String separator, Object[] items) {
        return join(separator, Arrays.asList(items));
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
