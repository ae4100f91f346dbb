/*
 * Checks that a crash report passed to MetricsService's binder as a read-only file descriptor is
 * parsed and stored as one gzip cache file under upload_cache. The file is named from fields in
 * the report and from the package name given with the call.
 */
package com.amazon.dcp.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** Needs the test JVM flag --add-opens java.base/java.io=ALL-UNNAMED (Robolectric closes the descriptor). */
@RunWith(RobolectricTestRunner.class)
public class MetricsServiceCrashReportTest {
    /** The binder takes a crash report and makes a cached upload file of it. */
    @Test
    public void binderCrashReportBecomesUploadCacheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File report = new File(app.getFilesDir(), "report.txt");
        try (FileWriter w = new FileWriter(report)) {
            // Worked name: package com.example/app loses its slash and becomes com.exampleapp,
            // packageVersionCode 7 gives v7, Crash ID abc123 follows, and the part of Package
            // Version after the underscore, 55, gives sv55.
            w.write("Crash ID: abc123\nPackage Version: 1.0_55\npackageVersionCode : 7\njava.lang.RuntimeException: boom\n");
        }
        MetricsTestSupport.resetHolders();
        MetricsService service = Robolectric.buildService(MetricsService.class).create().get();
        // onBind returns the service's binder, and asInterface wraps it so the call goes through
        // the IMetricsService interface.
        IMetricsService binder = IMetricsService.Stub.asInterface(service.onBind(new Intent()));
        assertTrue(binder.sendCrashReport(ParcelFileDescriptor.open(report, ParcelFileDescriptor.MODE_READ_ONLY),
                "com.example/app"));

        String[] cached = new File(app.getCacheDir(), "upload_cache").list();
        assertEquals(1, cached.length);
        assertTrue(cached[0], cached[0].matches("CS\\.crashreport\\.com\\.exampleapp\\.v7\\.abc123\\.\\d{14}\\.sv55\\.p1\\.a0\\.det\\.gz"));
    }
}
