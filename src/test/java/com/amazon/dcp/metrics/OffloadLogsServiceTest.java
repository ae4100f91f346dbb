/*
 * Runs OffloadLogsService's offload action once and checks the results: a success broadcast, two
 * toasts ending with the finished message, and one gzip DET file in a folder on external storage.
 * That file combines the kernel log, the build status and a state line read from a registered
 * content provider.
 */
package com.amazon.dcp.metrics;

import static com.amazon.dcp.messaging.MessagingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class OffloadLogsServiceTest {

    @After
    public void tearDown() {
        // Deletes the dmesg script and any folders standIn made, so later tests see the host's own
        // filesystem again.
        MetricsTestSupport.removeStandIns();
    }

    /** One combined log file on external storage, success broadcast, start and finish toasts. */
    @Test
    public void offloadWritesOneLogFileAndBroadcastsSuccess() throws Exception {
        MetricsTestSupport.resetHolders();
        // The host has no dmesg; this script prints one kernel line, which must come back as a
        // KernelEvent line.
        MetricsTestSupport.standIn("/system/bin/dmesg", "echo '[    0.000000] Booting stand-in kernel'");
        Application app = RuntimeEnvironment.getApplication();
        // Registers the diagnostics provider under the authority the service reads, and its state
        // reaches the file as the LauncherState line.
        Robolectric.setupContentProvider(peers.metrics.LauncherDiagProvider.class, "com.amazon.gardemanger");
        OffloadLogsService service = Robolectric.buildService(OffloadLogsService.class).create().get();
        service.onStartCommand(new Intent("com.amazon.dcp.metrics.OFFLOAD_LOGS"), 0, 1);

        // The offload work runs off the calling thread, so the test polls until the first
        // broadcast appears.
        Intent result = waitFor(() -> {
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            return sent.isEmpty() ? null : sent.get(0);
        });
        assertEquals("com.amazon.dcp.metrics.OFFLOAD_SUCCESS", result.getAction());
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(com.amazon.dcp.R.string.offload_finished), ShadowToast.getTextOfLatestToast());

        File[] files = new File(Environment.getExternalStorageDirectory(), "KindleLogs").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("KindleLogs\\..*\\.\\d{8}T\\d{6}\\.sv0\\.p0\\.a0\\.det\\.gz"));
        String det = IOUtils.toString(new GZIPInputStream(new FileInputStream(files[0])), StandardCharsets.UTF_8);
        assertTrue(det, det.contains(":KernelEvent::[    0.000000] Booting stand-in kernel\n"));
        assertTrue(det, det.contains(":OTAStatus:I::BuildNumber::0\n"));
        assertTrue(det, det.contains(":ContentProvider:I::LauncherState::screen=home,state=idle_ok\n"));
    }
}
