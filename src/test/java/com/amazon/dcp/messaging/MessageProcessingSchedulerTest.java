/*
 * Drives MessageProcessingSchedulerService through its receiver and checks the pulls and the alarm
 * it sets up. receive passes an action to the receiver and returns the service start that the
 * receiver caused. The test then runs that service by hand with Robolectric, so the service's own
 * follow-up starts and alarms can be inspected.
 */
package com.amazon.dcp.messaging;

import static com.amazon.dcp.messaging.MessagingTestSupport.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MessageProcessingSchedulerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private Intent receive(String action) throws Exception {
        new MessageProcessingSchedulerService.MessageProcessingSchedulerReceiver().onReceive(mApp, new Intent(action));
        return nextStartedService();
    }

    /** Boot sets up the daily alarm and pulls once; a pull soon after is held back by the minimum gap. */
    @Test
    public void bootArmsPollAlarmAndStartsOnePull() throws Exception {
        // Wi-Fi is reported connected before the boot event, so the service runs under a connected
        // network.
        MessagingTestSupport.wifi(true);
        Intent setup = receive(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(MessageProcessingSchedulerService.INTENT_ACTION_SETUP_SCHEDULER, setup.getAction());
        // startCommand(0, 1) passes no flags and start ID 1; Robolectric only records service
        // starts, so the service runs only because it is built here.
        Robolectric.buildService(MessageProcessingSchedulerService.class, setup).create().startCommand(0, 1);

        Intent pull = nextStartedService();
        assertEquals("com.amazon.dcp.messaging.action.PROCESS_SERVER_MESSAGES", pull.getAction());
        assertEquals("PullReasonPoll", pull.getStringExtra("com.amazon.dcp.messaging.PULL_REASON"));
        // peekNextScheduledAlarm reads the scheduled alarm without removing it.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // 86400000 ms is 24 × 60 × 60 × 1000, one day, measured on the elapsed-realtime clock,
        // which ignores changes to the wall clock.
        assertEquals(86400000L, alarm.getIntervalMs());

        // A connectivity change right after boot asks for a pull with the network-startup reason.
        Intent network = receive(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals("PullReasonNetworkStartup", network.getStringExtra("com.amazon.dcp.messaging.PULL_REASON"));
        Robolectric.buildService(MessageProcessingSchedulerService.class, network).create().startCommand(0, 1);
        // The one-second pause and the looper idle give a delayed start time to happen; finding no
        // started service shows this second pull did not go out.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(mApp).getNextStartedService());
    }
}
