package com.amazon.dcp.metrics;

import android.content.Context;
import android.content.Intent;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.framework.TimeUtils;

import java.util.Date;

/**
 * Defines the logic that is common to uploading logs and crash dumps
 */
public class DiagnosticInformationUploader
{
    private final Context mContext;

    /**
     * Creates an {@link DiagnosticInformationUploader} with a common {@link Context} to start services.
     * @param context This is used to start the upload services.
     */
    public DiagnosticInformationUploader(Context context)
    {
        mContext = context;
    }

    /**
     * Trigger an upload of crashes and logs with the given prefix.
     * @param fileTypeName The prefix to add to the upload. Null is permitted.
     */
    public void uploadCrashesAndLogs(String fileTypeName)
    {
        boolean uploadRealtimeLogs = shouldUploadLogs();

        // The date is formatted once so both uploads share one tag. For fileTypeName "crash" the
        // tags become "LOG.crash.<date>" and "METRIC.crash.<date>". A null name gives no tag at
        // all.
        final String tag = null == fileTypeName ? null :
                fileTypeName + "." + TimeUtils.formatDate(new Date());

        // Logs are uploaded only on debug builds; the crash and metrics upload below always
        // starts.
        if (uploadRealtimeLogs)
        {
            final Intent logUploadIntent =
                    createUploadIntent(
                            "com.amazon.dcp.metrics.UPLOAD_LOGS",
                            null == tag ? null : "LOG." + tag);
            mContext.startService(logUploadIntent);
        }

        final Intent crashUploadIntent =
                createUploadIntent(
                        "com.amazon.dcp.metrics.UPLOAD_METRICS",
                        null == tag ? null : "METRIC." + tag);
        mContext.startService(crashUploadIntent);
    }

    /**
     * Helper method to create an Intent that can upload crashes and realtime
     * diagnostic information
     * @param action The action of the intent to be sent.
     * @param tag The optional tag for the items to be uploaded.
     * @return The intent that has been created.
     */
    private Intent createUploadIntent(String action, String tag)
    {
        final Intent intent = new Intent(action).setPackage("com.amazon.dcp"); // explicit: the upload handler is in this app

        // Without a tag the extra is left out entirely rather than stored as null.
        if (null != tag)
        {
            intent.putExtra("com.amazon.dcp.metrics.UPLOAD_TAG", tag);
        }

        return intent;
    }

    /**
     * Indicates whether low-level realtime logs should be uploaded as part of
     * the diagnostic information.
     * @return Returns true for debug builds, false otherwise
     */
    protected boolean shouldUploadLogs()
    {
        // Only Debug counts; every other build type returns false.
        return DeviceInfoHolder.getInstance(mContext).getBuildType().equals(
                DeviceInfo.BuildType.Debug);
    }
}
