package com.amazon.dcp.metrics;

import static org.junit.Assert.assertTrue;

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
public class ThirdPartyDeviceEventUploadSourceFactoryTest {

    /** J4: the third-party log sources turn the captured logcat cache (threadtime) and the package list into one upload file. */
    @Test
    public void logSourcesCopyLogcatCacheAndPackages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.write(app.getFileStreamPath("log_cache").toPath(),
                "01-02 03:04:05.678  1234  5678 W ReaderActivity: page: 12 not cached\n".getBytes(StandardCharsets.UTF_8));

        new DeviceEventUploadCache(app).cacheEvents(new DeviceEventUploadCache.EntryInfo("CSk", DeviceEventUploadCache.UploadPriority.High),
                new ThirdPartyDeviceEventUploadSourceFactory(app).getLogSources(false, "CSk"));

        String det = IOUtils.toString(new GZIPInputStream(new FileInputStream(
                new File(app.getCacheDir(), "upload_cache/CSk.sv0.p0.a0.det.gz"))), StandardCharsets.UTF_8);
        assertTrue(det, det.matches("(?s)\\d\\d0102:030405 LogCat:Amzn:W::ReaderActivity::\\[p=1234:t=5678\\] page: 12 not cached\n.*"));
        assertTrue(det, det.contains(":PackageInventory:I::com.amazon.dcp:"));
    }
}
