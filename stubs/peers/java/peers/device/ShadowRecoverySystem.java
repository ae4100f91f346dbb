// Stands in for the device's recovery (the platform RecoverySystem): verifying checks that the file is an update
// package (a zip that carries system/build.prop); installing applies the package, the device's build (its system
// properties) becoming the package's build, where the device would reboot into it; the installed paths are kept.
// Registered with the Robolectric host as the RecoverySystem's shadow (robolectric.properties).
package peers.device;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    public static final List<String> sInstalled = new ArrayList<String>();

    static void reset() {
        sInstalled.clear();
    }

    /** The package's system/build.prop, or null if it has none. */
    private static Properties build(File packageFile) throws IOException {
        try (ZipFile zip = new ZipFile(packageFile)) {
            ZipEntry entry = zip.getEntry("system/build.prop");
            if (entry == null) {
                return null;
            }
            Properties build = new Properties();
            build.load(zip.getInputStream(entry));
            return build;
        }
    }

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener, File certs)
            throws IOException, GeneralSecurityException {
        if (build(packageFile) == null) {
            throw new SignatureException("not an update package");
        }
    }

    @Implementation
    protected static void installPackage(Context context, File packageFile) throws IOException {
        Properties build = build(packageFile);
        for (String name : build == null ? new ArrayList<String>() : build.stringPropertyNames()) {
            ShadowSystemProperties.override(name, build.getProperty(name));
        }
        sInstalled.add(packageFile.getAbsolutePath());
    }
}
