// Stands in for the device's "amazon_package" service (com.android.amazon.dcp.ota.IAmazonPackageManager):
// installing reads the package file's name and version as the host's package manager parses the archive, puts
// that package into the host's package manager and reports success (1), or INSTALL_FAILED_INVALID_APK (-2) for a
// file that is no app.
package peers.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.RemoteException;

import com.android.amazon.dcp.ota.IAmazonPackageDataObserver;
import com.android.amazon.dcp.ota.IAmazonPackageDeleteObserver;
import com.android.amazon.dcp.ota.IAmazonPackageInstallObserver;
import com.android.amazon.dcp.ota.IAmazonPackageManager;

public class DevicePackageManager extends IAmazonPackageManager.Stub {
    private final Context mContext;

    public DevicePackageManager(Context context) {
        mContext = context;
    }

    @Override
    public void installPackage(Uri packageURI, IAmazonPackageInstallObserver observer, int flags, String installer)
            throws RemoteException {
        PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(packageURI.getPath(), 0);
        if (info == null) {
            observer.packageInstalled(null, -2);
            return;
        }
        shadowOf(mContext.getPackageManager()).installPackage(info);
        observer.packageInstalled(info.packageName, 1);
    }

    @Override
    public void deletePackage(String packageName, IAmazonPackageDeleteObserver observer, int flags) {
    }

    @Override
    public void deleteApplicationCacheFiles(String packageName, IAmazonPackageDataObserver observer) {
    }

    @Override
    public void clearApplicationUserData(String packageName, IAmazonPackageDataObserver observer) {
    }
}
