/*
 * Gives the update lookup service two checks that return error codes instead of throwing.
 * canDoOsUpdate builds a Sideload from the file and runs the sideload verifier's recovery check.
 * Low battery and low space map to their own errors, and any other sideload failure maps to an
 * unexpected error. installOsUpdate hands the file's absolute path to RecoverySystemWrapper.
 */
package com.amazon.dcp.ota;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.framework.DCPGuiceHelper;

import java.io.File;
import java.io.IOException;

/**
 * Checks and installs an OS update file for {@link UpdatesLookupService}, with the checks of the
 * sideload path; each answer is null on success, else the error to report.
 */
public class UpdateInstallHelper {
    private static final String TAG = UpdateInstallHelper.class.getName();

    private final Context mContext;

    public UpdateInstallHelper(Context context) {
        mContext = context;
    }

    public OTAConstants.UpdateError canDoOsUpdate(File updateFile) {
        Sideload sideload = DCPGuiceHelper.getInstance(mContext, SideloadFactory.class).create(updateFile);
        try {
            DCPGuiceHelper.getInstance(mContext, SideloadVerifier.class).verifySideloadWithRecoveryCheck(sideload);
            return null;
        } catch (OTASideloadExceptionLowBatt e) {
            return OTAConstants.UpdateError.BATTERY_TOO_LOW;
        } catch (OTASideloadExceptionNotEnoughDiskSpace e) {
            return OTAConstants.UpdateError.INSUFFICIENT_DISK_SPACE;
        } catch (OTASideloadException e) {
            Log.e(TAG, "Cannot install " + updateFile + ": " + e.getErrorType(), e);
            return OTAConstants.UpdateError.UNEXPECTED_UPDATE_ERROR;
        }
    }

    public OTAConstants.UpdateError installOsUpdate(File updateFile) {
        try {
            DCPGuiceHelper.getInstance(mContext, RecoverySystemWrapper.class).installPackage(updateFile.getAbsolutePath());
            return null;
        } catch (IOException e) {
            Log.e(TAG, "Recovery refused " + updateFile, e);
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted installing " + updateFile, e);
        }
        // IOException and InterruptedException both end here with the same error code.
        return OTAConstants.UpdateError.UNEXPECTED_UPDATE_ERROR;
    }
}
