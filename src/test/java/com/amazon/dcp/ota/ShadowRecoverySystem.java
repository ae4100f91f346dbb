package com.amazon.dcp.ota;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's recovery for tests: verifies packages (or refuses their signature) and records installs. */
@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    static final List<String> sInstalled = new ArrayList<String>();
    static boolean sRefuseSignature;

    static void reset() {
        sInstalled.clear();
        sRefuseSignature = false;
    }

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener, File certs)
            throws GeneralSecurityException {
        if (sRefuseSignature) {
            throw new SignatureException("signature not verified");
        }
    }

    @Implementation
    protected static void installPackage(Context context, File packageFile) {
        sInstalled.add(packageFile.getAbsolutePath());
    }
}
