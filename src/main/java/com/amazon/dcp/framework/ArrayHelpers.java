/*
 * Holds static array utilities; the private constructor prevents instances.
 */
package com.amazon.dcp.framework;

import java.lang.reflect.Array;

public final class ArrayHelpers {
    private ArrayHelpers() {
    }

    /**
     * Joins arrays in order into one array of the given type; null arrays add nothing.
     */
    public static <T> T[] concatenate(Class<T[]> type, T[][] arrays) {
        // Works in two passes: the first sums the lengths to size the result once, and the second
        // copies. For example, {a,b}, null, {c} gives {a,b,c} of length 3.
        int length = 0;
        for (T[] array : arrays) {
            if (array != null) {
                length += array.length;
            }
        }
        // Array.newInstance with type's component type makes a real array of that element type
        // (String[] for String[].class), so the cast holds.
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(type.getComponentType(), length);
        int at = 0;
        for (T[] array : arrays) {
            if (array != null) {
                System.arraycopy(array, 0, result, at, array.length);
                at += array.length;
            }
        }
        return result;
    }
}
