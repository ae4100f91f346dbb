/*
 * Checks platform metrics capture in MetricsService. A START_LOG_CAPTURE intent sets an alarm and
 * starts logcat capture, a CAPTURE_LOG broadcast saves the metrics buffer to a file named with
 * software version and inventory id parts, and onDestroy cancels the alarm. Shell scripts written
 * at device paths let the capture run on the test host.
 */
package com.amazon.dcp.metrics;

import static com.amazon.dcp.messaging.MessagingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlatformMetricsCollectorTest {
    /** Stand-in logcat: writes one metrics line to the file after -f; -c (clear) prints nothing. */
    private static final String LOGCAT = "while [ $# -gt 0 ]; do if [ \"$1\" = -f ]; then shift; "
            + "echo '240101:120000 platform:Boot:I::BootCompleted::' > \"$1\"; fi; shift; done";

    @After
    public void tearDown() {
        MetricsTestSupport.removeStandIns();
    }

    /** Starting log capture sets the platform-metrics alarm; its tick saves the metrics buffer to a versioned file. */
    @Test
    public void captureAlarmSavesPlatformMetrics() throws Exception {
        MetricsTestSupport.resetHolders();
        // Only an empty file is put at /dev/log/metrics; the saved content comes from the file the
        // logcat script writes after -f.
        MetricsTestSupport.standIn("/dev/log/metrics", null);
        MetricsTestSupport.standIn("/usr/local/bin/logcat", LOGCAT);
        Application app = RuntimeEnvironment.getApplication();
        MetricsService service = Robolectric.buildService(MetricsService.class).create().get();
        // The buffers and the tag filter travel as string-array extras, and onStartCommand is
        // called directly because Robolectric does not run started services.
        service.onStartCommand(new Intent("com.amazon.dcp.metrics.action.START_LOG_CAPTURE")
                .putExtra("com.amazon.dcp.metrics.LOGCAT_BUFFERS", new String[] {"main"})
                .putExtra("com.amazon.dcp.metrics.LOGCAT_FILTER", new String[] {"ActivityManager"}), 0, 1);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // logcat capture starts right after the alarm and its receiver are set up
        waitFor(() -> new File(app.getFilesDir(), "log_cache").exists());
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);
        // The app's own components' lines are captured beside the asked-for tags.
        String command = ShadowLog.getLogsForTag(LogcatCommand.class.getName()).get(0).msg;
        // Each filter appears as a tag with a space before it and a colon after it, for the
        // service's own class as well as ActivityManager.
        assertTrue(command, command.contains(" com.amazon.dcp.metrics.MetricsService:") && command.contains(" ActivityManager:"));
        // Sending CAPTURE_LOG does what the alarm's tick would do, without waiting for the alarm
        // to fire.
        app.sendBroadcast(new Intent("com.amazon.dcp.metrics.action.CAPTURE_LOG"));

        File[] saved = waitFor(() -> {
            File[] files = app.getFilesDir().listFiles((dir, name) -> name.startsWith("platform_metrics.swver"));
            return files.length == 0 ? null : files;
        });
        assertEquals(1, saved.length);
        // The name ends in swver0 and a numeric swinv part, and the content must hold the line the
        // logcat script wrote.
        assertTrue(saved[0].getName(), saved[0].getName().matches("platform_metrics\\.swver0\\.swinv\\d+"));
        assertTrue(new String(Files.readAllBytes(saved[0].toPath())).contains("BootCompleted"));

        service.onDestroy();
        // onDestroy must cancel the alarm, leaving none scheduled.
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
    }
}
