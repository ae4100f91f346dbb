/*
 * Checks that a top-window change broadcast and direct calls to
 * CrashDetectionHelper.incrementActivityCounter feed the MetricsAndLogs ActivityChanged counter
 * and the state events. The first package gets one broadcast and one direct call and must count 2.
 * The ThirdPartyApp counter must stay 0, even though the second package is counted once directly.
 */
package com.amazon.dcp.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityMetricTrackerTest {

    /**
     * Installs a bare package in the shadow package manager so lookups by these names find it.
     */
    private static void install(Application app, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Top-window changes are recorded as states and counted; other vendors' apps are not counted on the counter path. */
    @Test
    public void countsAmazonActivities() throws Exception {
        MetricsTestSupport.resetHolders();
        Application app = RuntimeEnvironment.getApplication();
        install(app, "com.amazon.example.reader");
        install(app, "org.example.game");
        MetricsAndLogsMetrics.init(app);
        StateDBMetrics.init(app);
        InMemoryMetricsCollector collector = (InMemoryMetricsCollector) MetricsCollectorHolder.getInstance(app);

        app.sendBroadcast(new Intent("com.lab126.intent.TOP_WINDOW_CHANGED").putExtra("package", "com.amazon.example.reader"));
        CrashDetectionHelper.incrementActivityCounter(app, "com.amazon.example.reader");
        CrashDetectionHelper.incrementActivityCounter(app, "org.example.game");
        // Runs the main looper so the broadcast is delivered before the counters are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Counters are read under this INFO-level ActivityChanged identifier of the MetricsAndLogs
        // component, keyed by package name or ThirdPartyApp.
        MetricIdentifier changed = new MetricsComponent("MetricsAndLogs", app).generateMetric(MetricIdentifier.Level.INFO, "ActivityChanged");
        assertEquals(2, collector.getCounterValue(changed, "com.amazon.example.reader"));
        assertEquals(0, collector.getCounterValue(changed, "ThirdPartyApp"));
        assertTrue(collector.getMetricEvents().toString(),
                collector.getMetricEvents().toString().contains("value=com.amazon.example.reader"));
    }
}
