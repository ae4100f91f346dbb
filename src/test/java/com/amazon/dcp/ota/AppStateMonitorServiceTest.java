/*
 * Robolectric tests that fake the running process list through the shadow ActivityManager, start
 * AppStateMonitorService with its monitor action, and check what it does as that list changes. The
 * first test stores an app manifest and expects no service start while the app's process is
 * foreground. It then expects a PROCESS_UPDATES start once the process becomes cached and ten
 * seconds of main-looper time pass. The second test passes a kill list in an extra and checks that
 * the listed package was killed in the background.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app-state monitor: waits until the app to update may be installed; the stress mode kills apps. */
@RunWith(RobolectricTestRunner.class)
public class AppStateMonitorServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Replaces the whole running-process list with one process whose name and only package are the
     * given name, so each call overwrites what the service saw before.
     */
    private void processes(String name, int importance) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, new String[] { name });
        info.importance = importance;
        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void updateIsProcessedOnceTheAppLeavesTheForeground() throws Exception {
        OtaTestSupport.store(mApp, "apps-1",
                OtaTestSupport.manifest("APPLICATION", "com.example.app", 2, "http://127.0.0.1:9/app.apk"));
        // The loop empties the whole started-service queue, not just one entry, so the later
        // assertNull and next-started checks see only starts made by the monitor.
        while (shadowOf(mApp).getNextStartedService() != null) {
            // drops the processing request that storing the manifest made
        }
        processes("com.example.app", RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        Robolectric.buildService(AppStateMonitorService.class,
                new Intent(AppStateMonitorService.MONITOR_APP_STATE_INTENT_ACTION)).create().startCommand(0, 1);
        // idle() runs only tasks due now; with the app in the foreground nothing may have been
        // started yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mApp).getNextStartedService());

        processes("com.example.app", RunningAppProcessInfo.IMPORTANCE_CACHED);
        // idleFor advances the main looper clock by ten seconds, so any delayed checks the monitor
        // posted run against the cached process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("com.amazon.dcp.ota.action.PROCESS_UPDATES", shadowOf(mApp).getNextStartedService().getAction());
    }

    @Test
    public void stressModeKillsListedAppsInTheBackground() {
        processes("com.example.game", RunningAppProcessInfo.IMPORTANCE_CACHED);
        Robolectric.buildService(AppStateMonitorService.class, new Intent(AppStateMonitorService.MONITOR_APP_STATE_INTENT_ACTION)
                .putStringArrayListExtra("com.amazon.dcp.ota.APPS_TO_KILL", new ArrayList<String>(
                        Collections.singletonList("com.example.game")))).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow's getBackgroundPackage reports the package last passed to
        // killBackgroundProcesses.
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
    }
}
