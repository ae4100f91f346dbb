// Registers this folder's device stand-ins with the Robolectric host (DeviceDownloads and ShadowRecoverySystem are
// the host's shadows, named in robolectric.properties): the "amazon_download" and "amazon_package" services, the
// media provider, and a host folder as the device's cache partition, where the downloads go.
package peers.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
    private Device() {
    }

    /** Registers the device's services with the host, with no downloads yet, and returns its media provider. */
    public static MediaProvider register(Application app) {
        File cache = new File(app.getCacheDir(), "cache-partition");
        cache.mkdirs();
        ReflectionHelpers.setStaticField(Environment.class, "DIR_DOWNLOAD_CACHE", cache);
        DeviceDownloads.reset();
        ShadowRecoverySystem.reset();
        shadowOf(app).setSystemService("amazon_download", new DeviceDownloadService(app));
        shadowOf(app).setSystemService("amazon_package", new DevicePackageManager(app));
        return Robolectric.setupContentProvider(MediaProvider.class, "media");
    }
}
