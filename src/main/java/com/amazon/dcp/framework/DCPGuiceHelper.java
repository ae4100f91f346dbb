package com.amazon.dcp.framework;

import android.content.Context;

import com.amazon.dcp.R;
import com.amazon.roboguice.RoboGuice;
import com.amazon.roboguice.util.RoboContext;

/**
 * Builds objects through the application's RoboGuice injector, whose modules are listed in the
 * array resource "roboguice_modules".
 */
public final class DCPGuiceHelper {
    static {
        // Named by id: the relocated RoboGuice looks the array up under a relocated name.
        RoboGuice.setModulesResourceId(R.array.roboguice_modules);
    }

    private DCPGuiceHelper() {
    }

    public static <T> T getInstance(Context context, Class<T> type) {
        return RoboGuice.getInjector(roboContext(context)).getInstance(type);
    }

    public static void injectMembers(Context context, Object target) {
        RoboGuice.getInjector(roboContext(context)).injectMembers(target);
    }

    private static Context roboContext(Context context) {
        return context instanceof RoboContext ? context : new RoboContextWrapper(context);
    }
}
