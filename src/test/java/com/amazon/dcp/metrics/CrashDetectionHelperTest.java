/*
 * Checks the crash-report round trip of CrashDetectionHelper. A reported crash is written to
 * crashlog.amzcl. The next setup hands it to a MetricsService bound in-process, which leaves one
 * file in upload_cache, and a further setup adds no second file.
 */
package com.amazon.dcp.metrics;

import static com.amazon.dcp.messaging.MessagingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Needs the test JVM flag --add-opens java.base/java.io=ALL-UNNAMED (Robolectric closes the descriptor). */
@RunWith(RobolectricTestRunner.class)
public class CrashDetectionHelperTest {

    /** A reported crash is saved, and the next setup hands it once to the metrics service. */
    @Test
    public void savedCrashIsSentOnNextSetup() throws Exception {
        MetricsTestSupport.resetHolders();
        Application app = RuntimeEnvironment.getApplication();
        // The created service's binder is registered for bindService, so the helper's bind to
        // MetricsService reaches this instance.
        MetricsService service = Robolectric.buildService(MetricsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MetricsService.class),
                service.onBind(null));

        CrashDetectionHelper helper = CrashDetectionHelper.setUpCrashDetection(app);
        CrashDetectionHelper.reportCrash(new IllegalStateException("boom"));
        String report = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("crashlog.amzcl").toPath()));
        assertTrue(report, report.contains("androidBuildVersion : "));
        helper.tearDownCrashDetection();

        CrashDetectionHelper.setUpCrashDetection(app).tearDownCrashDetection();
        // waitFor stops once list returns any non-null array, even an empty one, so this waits
        // only for the directory to exist; the count is checked after the third setup.
        String[] cached = waitFor(() -> new File(app.getCacheDir(), "upload_cache").list());
        // a sent report is not sent again at the following setup
        CrashDetectionHelper.setUpCrashDetection(app).tearDownCrashDetection();
        // Lets queued main-looper work finish before the directory is listed again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        cached = new File(app.getCacheDir(), "upload_cache").list();
        assertEquals(1, cached.length);
        assertTrue(cached[0], cached[0].startsWith("CS.crashreport.com.amazon.dcp.v"));
    }
}
