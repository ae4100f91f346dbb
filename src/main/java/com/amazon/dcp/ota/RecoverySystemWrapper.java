package com.amazon.dcp.ota;

import android.content.Context;
import android.os.RecoverySystem;

import com.amazon.com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Wraps the static platform RecoverySystem so it can be injected and replaced in tests.
 * Served as "dcp_recovery_system".
 */
public class RecoverySystemWrapper {
    private final Context mContext;

    @Inject
    public RecoverySystemWrapper(Context context) {
        mContext = context;
    }

    public void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener, File deviceCertsZipFile)
            throws IOException, GeneralSecurityException {
        RecoverySystem.verifyPackage(packageFile, listener, deviceCertsZipFile);
    }

    /** Reboots into recovery to install the package; returns only on failure. */
    public void installPackage(String packagePath) throws IOException, InterruptedException {
        RecoverySystem.installPackage(mContext, new File(packagePath));
    }
}
