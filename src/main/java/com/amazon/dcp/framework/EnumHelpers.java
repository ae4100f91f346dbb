package com.amazon.dcp.framework;

public final class EnumHelpers {
    private EnumHelpers() {
    }

    /** The constant with that name; the default for null or an unknown name. */
    public static <E extends Enum<E>> E parseEnum(Class<E> type, String name, E def) {
        if (name == null) {
            return def;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }
}
