/*
 * Tests SPHService, which turns a phone-home schedule into an RTC_WAKEUP alarm and starts a
 * scheduled server pull when that alarm fires. One test sends a schedule whose time does not parse
 * and expects a 102 reply and no alarm. The other stores a valid schedule and runs the alarm's
 * saved intent. It then checks the pull, the metric, the re-armed alarm, and re-arming after boot.
 */
package com.amazon.dcp.messaging;

import static com.amazon.dcp.messaging.MessagingTestSupport.catchBroadcasts;
import static com.amazon.dcp.messaging.MessagingTestSupport.nextStartedService;
import static com.amazon.dcp.messaging.MessagingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.amazon.dcp.metrics.InMemoryMetricsCollector;
import com.amazon.dcp.metrics.MetricsCollectorHolder;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SPHServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Both tests read alarms from this shadow; nextAlarm polls it until an alarm is set.
     */
    private final ShadowAlarmManager mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() throws Exception {
        return waitFor(new Callable<ShadowAlarmManager.ScheduledAlarm>() {
            @Override
            public ShadowAlarmManager.ScheduledAlarm call() {
                return mAlarms.peekNextScheduledAlarm();
            }
        });
    }

    /** A schedule that does not parse is answered with 102 and arms no alarm. */
    @Test
    public void malformedScheduleTodoItemIsRefused() throws Exception {
        // The reply action ends with the item's message id, so only the reply to this item is
        // caught.
        final List<Intent> replies = catchBroadcasts("com.amazon.dcp.messaging.TODO_HANDLED.V1.SET.SPHS.k9");
        Intent item = new Intent(SPHService.HANDLE_SET_SPH_TODO_ITEM_ACTION)
                .putExtra("com.amazon.dcp.messaging.MESSAGE_ID", "V1.SET.SPHS.k9")
                .putExtra("com.amazon.dcp.messaging.MESSAGE_PAYLOAD",
                        "<item action=\"SET\" type=\"SPHS\">&lt;sph_schedule&gt;&lt;phone_home time=\"soon\"/&gt;&lt;/sph_schedule&gt;</item>".getBytes());
        Robolectric.buildService(SPHService.class, item).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return replies.size() == 1;
            }
        });
        assertEquals(102, Response.deseralize(replies.get(0)).getStatusCode());
        assertNull(mAlarms.peekNextScheduledAlarm());
    }

    /** A stored schedule arms the alarm; the alarm phones home and re-arms; boot re-arms from the file. */
    @Test
    public void scheduleArmsAlarmWhichStartsScheduledPull() throws Exception {
        // Initialises the messaging metrics so the phone-home metric checked below gets recorded.
        MessagingMetrics.init(mApp);
        // Start lies 100 s in the past with a 3600 s interval, so the alarm must fall a whole
        // number of intervals later, for instance start + 3600 s.
        long start = System.currentTimeMillis() / 1000 - 100;
        String xml = "<sph_schedule><phone_home time=\"" + start + "\" interval=\"3600\"/></sph_schedule>";
        Robolectric.buildService(SPHService.class, new Intent(SPHService.HANDLE_SPH_SCHEDULE_ACTION)
                .putExtra(SPHService.EXTRA_SPH_SCHEDULE_XML, xml)).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        final long expected = alarm.getTriggerAtMs();
        assertEquals(0, (expected / 1000 - start) % 3600);

        // Running the alarm's saved intent in the service does what the alarm would do when it
        // fires.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.amaozn.dcp.messaging.action.HANDLE_SPH_PHONE_HOME", fired.getAction());
        Robolectric.buildService(SPHService.class, fired).create().startCommand(0, 1);
        Intent pull = nextStartedService();
        assertEquals("com.amazon.dcp.messaging.action.PROCESS_SERVER_MESSAGES", pull.getAction());
        assertEquals("Scheduled", pull.getStringExtra("com.amazon.dcp.messaging.PULL_REASON"));
        String metrics = ((InMemoryMetricsCollector) MetricsCollectorHolder.getInstance(mApp)).getMetricEvents().toString();
        assertTrue(metrics, metrics.contains("Messaging:SphPhoneHome:"));
        // After phoning home the alarm is set again; with the clock unmoved, the next step from
        // start is the same trigger.
        assertEquals(expected, mAlarms.peekNextScheduledAlarm().getTriggerAtMs());

        ((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        // Boot starts a HANDLE_PERIODIC_CHECK service intent rather than arming the alarm; running
        // that intent arms the same trigger again.
        new SPHService.BootTimeReceiverForSPH().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent check = nextStartedService();
        assertEquals(SPHService.HANDLE_PERIODIC_CHECK, check.getAction());
        Robolectric.buildService(SPHService.class, check).create().startCommand(0, 1);
        assertEquals(expected, nextAlarm().getTriggerAtMs());
    }
}
