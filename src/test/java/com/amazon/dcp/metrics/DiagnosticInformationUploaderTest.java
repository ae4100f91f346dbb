/*
 * Checks that one named upload from DiagnosticInformationUploader becomes two started-service
 * intents, a logs upload and then a metrics upload, each tagged with a prefix, the given name and
 * a stamp of eight digits, T and six digits.
 */
package com.amazon.dcp.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticInformationUploaderTest {

    /** A named upload asks the app's upload handler for a tagged metrics upload (and, on this debug host build, a logs upload). */
    @Test
    public void startsTaggedMetricsUpload() {
        Application app = RuntimeEnvironment.getApplication();
        new DiagnosticInformationUploader(app).uploadCrashesAndLogs("crash");

        // Robolectric queues started services instead of running them, so the intents are read
        // back in start order, with the logs intent first.
        Intent logs = shadowOf(app).getNextStartedService();
        assertEquals("com.amazon.dcp.metrics.UPLOAD_LOGS", logs.getAction());
        assertTrue(logs.getStringExtra("com.amazon.dcp.metrics.UPLOAD_TAG").matches("LOG\\.crash\\.\\d{8}T\\d{6}"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.amazon.dcp.metrics.UPLOAD_METRICS", started.getAction());
        assertTrue(started.getStringExtra("com.amazon.dcp.metrics.UPLOAD_TAG").matches("METRIC\\.crash\\.\\d{8}T\\d{6}"));
        // Resolving the intent through the package manager shows the manifest routes the metrics
        // action to UploadMetricsMessageHandler.
        assertEquals(UploadMetricsMessageHandler.class.getName(),
                app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        // No third start may be queued.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
