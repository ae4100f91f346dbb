/*
 * Counts foreground events per friendly package name from two kinds of broadcast. A
 * top-window-changed broadcast takes the package from the "package" extra, records the looked-up
 * name as state and counts it unless the package is in the self-tracking set. An activity-counter
 * broadcast takes the package from its own extra and counts it only when the lookup gives a
 * recognized name. Both paths meet at one final step that counts the name when one was resolved.
 */
package com.amazon.dcp.metrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.dcp.framework.ServiceWrappingContext;

import java.util.HashSet;

/**
 * Counts when a particular amazon application comes to the foreground, either from the
 * "com.lab126.intent.TOP_WINDOW_CHANGED" event or from the
 * "com.amazon.dcp.metrics.action.ACTIVITY_COUNTER" action with the package name in an extra.
 */
public class ActivityMetricTracker extends BroadcastReceiver {
    private static final String TAG = ActivityMetricTracker.class.toString();
    static final String TOP_WINDOW_CHANGED = "com.lab126.intent.TOP_WINDOW_CHANGED";
    static final String EXTRA_PACKAGE = "package";

    /**
     * Packages in this set are skipped by the top-window path, which neither looks them up nor
     * counts them; the activity-counter path does not consult this set.
     */
    private static final HashSet<String> SELF_TRACKING_PACKAGES = new HashSet<String>();
    static {
        SELF_TRACKING_PACKAGES.add("com.amazon.kindle.otter");
        SELF_TRACKING_PACKAGES.add("com.amazon.adc");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new wrapper is built for each broadcast and passed to each package lookup.
        final ServiceWrappingContext serviceWrappingContext = new ServiceWrappingContext(context);
        // Stays null unless a branch resolves a countable name, so a null intent or any other
        // action counts nothing.
        String amazonPackageName = null;
        if (intent == null) {
            Log.e(TAG, "Received NULL intent, ignoring");
        }
        else if (TOP_WINDOW_CHANGED.equals(intent.getAction())) {
            String packageName = intent.getStringExtra(EXTRA_PACKAGE);
            // For a self-tracking package the name stays null, so the state below records null and
            // no count follows.
            if (!SELF_TRACKING_PACKAGES.contains(packageName)) {
                amazonPackageName = AmazonPackageLookup.packageNameToAmazonFriendlyName(serviceWrappingContext, packageName);
            }
            else if (packageName == null) {
                Log.e(TAG, "Unexpected null package");
            }

            // State is recorded for every top-window broadcast, including those where the name is
            // null.
            StateDBMetrics.recordStateKeyValue("com.amazon.dcp.activity.top.window.changed", amazonPackageName);
        }
        else if ("com.amazon.dcp.metrics.action.ACTIVITY_COUNTER".equals(intent.getAction())) {
            String packageName = intent.getStringExtra("com.amazon.dcp.metrics.ACTIVITY_COUNTER_PACKAGE");
            Log.i(TAG, "increment activity: " + packageName);
            amazonPackageName = AmazonPackageLookup.packageNameToAmazonFriendlyName(serviceWrappingContext, packageName);
            // A failed lookup and the "ThirdPartyApp" result are both reset to null, so only
            // recognized packages reach the counter.
            if (amazonPackageName == null || "ThirdPartyApp".equals(amazonPackageName)) {
                Log.e(TAG, "Cannot increment activity counter for unrecognized package: " + packageName);
                amazonPackageName = null;
            }
        }

        if (amazonPackageName != null) {
            MetricsAndLogsMetrics.processedActivityChanged(amazonPackageName);
        }
    }
}
