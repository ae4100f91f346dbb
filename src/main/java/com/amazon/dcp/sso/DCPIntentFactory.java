package com.amazon.dcp.sso;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Builds intents aimed at one component of an installed DCP package.
 */
public class DCPIntentFactory {
    /** Packages that may host the DCP components, in the order they are tried. */
    private static final String[] DCP_PACKAGES = { "com.amazon.dcp", "com.amazon.sso" };

    /** Tells whether a component is installed. */
    protected interface ComponentFinder {
        boolean exists(PackageManager packageManager, ComponentName component);
    }

    public static final ComponentFinder SERVICE_FINDER = new ComponentFinder() {
        @Override
        public boolean exists(final PackageManager packageManager, final ComponentName component) {
            try {
                return packageManager.getServiceInfo(component, 0) != null;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    };

    private final ComponentName mComponent;

    protected DCPIntentFactory(final ComponentName component) {
        mComponent = component;
    }

    /** The first DCP package that has the class as a component of the finder's kind, or null. */
    public static ComponentName findDCPComponent(final Context context, final String className,
            final ComponentFinder finder) {
        for (String pkg : DCP_PACKAGES) {
            ComponentName component = new ComponentName(pkg, className);
            if (finder.exists(context.getPackageManager(), component)) {
                return component;
            }
        }
        return null;
    }

    protected Intent buildIntent(final String action) {
        return new Intent(action).setComponent(mComponent);
    }
}
