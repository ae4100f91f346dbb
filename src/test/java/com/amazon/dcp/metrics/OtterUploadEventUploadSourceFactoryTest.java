package com.amazon.dcp.metrics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class OtterUploadEventUploadSourceFactoryTest {

    /** J4: the Otter metric source merges captured platform metrics and DB metrics by time into one upload file. */
    @Test
    public void mergesPlatformAndAppMetricsInTimeOrder() throws Exception {
        MetricsTestSupport.resetHolders();
        Application app = RuntimeEnvironment.getApplication();
        MetricsDB db = MetricsDBHolder.getInstance(app);
        MetricIdentifier id = new MetricsComponent("Test", app).generateMetric(MetricIdentifier.Level.WARN, "Tapped");
        id.setPackage("com.example.app");
        db.incrementCounter(id);
        File platform = app.getFileStreamPath("platform_metrics.swver0.swinv" + db.getCurrentSoftwareInventoryId());
        Files.write(platform.toPath(), ("200101:000000 platform:Boot:I::Early::\n"
                + "451231:235959 platform:Boot:I::Late::\n"
                + "451231:235959 platform:Boot:I::Later::\n"
                + "451231:235959 platform:Boot:I::Latest::\n").getBytes(StandardCharsets.UTF_8));

        new DeviceEventUploadCache(app).cacheEvents(new DeviceEventUploadCache.EntryInfo("k", DeviceEventUploadCache.UploadPriority.High),
                new OtterUploadEventUploadSourceFactory(app).getMetricSources("k"));

        String[] lines = IOUtils.toString(new GZIPInputStream(new FileInputStream(
                new File(app.getCacheDir(), "upload_cache/k.sv0.p0.a0.det.gz"))), StandardCharsets.UTF_8).split("\n");
        assertEquals(5, lines.length);
        assertEquals("200101:000000 platform:Boot:I::Early::", lines[0]);
        assertEquals(true, lines[1].endsWith(" com.amazon.dcp:Test:W:com.example.app:Tapped:counter=1:"));
        assertEquals("451231:235959 platform:Boot:I::Late::", lines[2]);
        assertEquals("451231:235959 platform:Boot:I::Later::", lines[3]);
        assertEquals("451231:235959 platform:Boot:I::Latest::", lines[4]);
        assertEquals(false, platform.exists());
        assertEquals(0, db.collectEventsAndClear().size());
    }
}
