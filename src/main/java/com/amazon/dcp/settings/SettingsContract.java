/*
 * Names where settings values live in a content provider, and maps a namespace choice to its path
 * segment. The app-local namespace is the caller's package name, and any other choice gives the
 * shared device namespace constant.
 */
package com.amazon.dcp.settings;

import android.content.Context;
import android.net.Uri;

/**
 * Names of the settings provider: values live under {@code VALUES_CONTENT_URI/<namespace>/<key>}.
 */
public final class SettingsContract {
    public static final String AUTHORITY = "com.amazon.dcp.settings";
    public static final Uri VALUES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/values");
    public static final String DEVICE_GLOBAL_NAMESPACE = "-device-";

    private SettingsContract() {
    }

    public static String getAppLocalNamespace(Context context) {
        return context.getPackageName();
    }

    static String getNamespace(Context context, SettingsNamespace namespace) {
        return namespace == SettingsNamespace.AppLocal ? getAppLocalNamespace(context) : DEVICE_GLOBAL_NAMESPACE;
    }
}
