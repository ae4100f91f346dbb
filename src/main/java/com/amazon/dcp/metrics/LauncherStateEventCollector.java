package com.amazon.dcp.metrics;

import android.content.Context;
import android.net.Uri;

/**
 * Class designed to collect Launcher State data for metrics uploading.
 */
public class LauncherStateEventCollector extends ContentProviderEventCollector
{
    public LauncherStateEventCollector(Context context)
    {
        // The provider URI is fixed, and its output is collected under the "LauncherState"
        // component.
        super(context, Uri.parse("content://com.amazon.gardemanger/diagDump"), "LauncherState");
    }
}
