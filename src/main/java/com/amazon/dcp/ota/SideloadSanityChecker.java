/*
 * Performs the basic checks that run first in verification: the file must exist (otherwise
 * FileNotFound) and its properties must not be empty (otherwise InvalidFile). Both failures are
 * unrecoverable.
 */
package com.amazon.dcp.ota;

import android.util.Log;

public class SideloadSanityChecker {

    private static final String TAG = SideloadSanityChecker.class.getName();

    public void check(final Sideload sideload) throws OTASideloadException {
        // Existence is checked first, so a missing file fails with FileNotFound before its
        // properties are looked at.
        verifySideloadExists(sideload);
        verifySideloadContainsMetadata(sideload);
    }

    private void verifySideloadExists(final Sideload sideload) throws OTASideloadExceptionUnrecoverable {
        if (!sideload.getFile().exists()) {
            Log.e(TAG, String.format("File not found: %s", sideload.getFile().getAbsolutePath()));
            throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.FileNotFound);
        }
    }

    private void verifySideloadContainsMetadata(final Sideload sideload) throws OTASideloadException {
        if (sideload.isPropertiesEmpty()) {
            throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.InvalidFile);
        }
    }
}
