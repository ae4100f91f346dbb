/*
 * Makes intents aimed at one fixed service component. findMetricsService locates the central
 * MetricsService by asking the package manager whether it is installed. It returns null when that
 * lookup fails, so callers must check for null before building intents.
 */
package com.amazon.dcp.metrics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/** Builds explicit intents for one MetricsService. */
public class MetricsServiceIntentFactory {
    /** The package that hosts the central MetricsService. */
    static final String CENTRAL_PACKAGE = "com.amazon.dcp";

    private final ComponentName mComponent;

    public MetricsServiceIntentFactory(ComponentName component) {
        mComponent = component;
    }

    /** The central MetricsService if it is installed, else null. */
    public static MetricsServiceIntentFactory findMetricsService(Context context) {
        ComponentName component = new ComponentName(CENTRAL_PACKAGE, MetricsService.class.getName());
        try {
            // The result is ignored; only the NameNotFoundException matters, since it means no
            // such service is installed.
            context.getPackageManager().getServiceInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return new MetricsServiceIntentFactory(component);
    }

    public Intent buildIntent() {
        return new Intent().setComponent(mComponent);
    }

    public Intent buildIntent(String action) {
        return buildIntent().setAction(action);
    }
}
