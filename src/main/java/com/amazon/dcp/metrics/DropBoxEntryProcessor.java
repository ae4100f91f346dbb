/*
 * Turns one DropBox entry into the upload label and priority used for it. getEntryProcessor picks
 * a subclass by the entry's tag and gives it the device info. A caller then feeds the entry's text
 * through processLine one line at a time, and finally calls getEntryInfo, which asks the
 * subclass's completed for the result. Subclasses read lines in innerProcessLine and build labels
 * with createTag, which joins tag, package, app version, entry date and a hash of an identifying
 * string.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.DropBoxManager;
import android.util.Log;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.framework.TimeUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.regex.Pattern;

public abstract class DropBoxEntryProcessor
{
    private static final String TAG = DropBoxEntryProcessor.class.getName();
    private final Context mContext;
    private final DropBoxManager.Entry mEntry;
    private DeviceEventUploadCache.EntryInfo mInfo;
    private boolean mDoneProcessing;
    private DeviceInfo mDeviceInfo = new DeviceInfo.NullDeviceInfo();

    /**
     * Tags other than the three matched here fall to the generic processor, which reads no lines
     * and labels the entry by tag and date only.
     */
    public static DropBoxEntryProcessor getEntryProcessor(Context context, DropBoxManager.Entry entry)
    {
        String tag = entry.getTag();
        DropBoxEntryProcessor processor;
        if("system_app_anr".equals(tag))
        {
            processor = new AnrDropBoxEntryProcessor(entry, context);
        }
        else if("SYSTEM_TOMBSTONE".equals(tag))
        {
            processor = new TombstoneDropBoxEntryProcessor(entry, context);
        }
        else if("data_app_crash".equals(tag))
        {
            processor = new AmazonLibraryCrashDropBoxEntryProcessor(entry, context);
        }
        else
        {
            processor = new GenericDropBoxEntryProcessor(entry, context);
        }
        processor.setDeviceInfo(DeviceInfoHolder.getInstance(context));
        return processor;

    }

    public DropBoxEntryProcessor(DropBoxManager.Entry entry, Context context)
    {
        this.mEntry = entry;
        // Only the application context is kept, so the processor holds no reference to whatever
        // shorter-lived context it was handed.
        this.mContext = context.getApplicationContext();
        mDoneProcessing = false;
    }

    public void processLine(String line)
    {
        // Once innerProcessLine has returned false, mDoneProcessing stays true and every later
        // line is ignored; null lines are skipped without ending processing.
        if(!mDoneProcessing && line != null)
        {
            mDoneProcessing = !innerProcessLine(line);
        }
    }

    /**
     * Returns the upload info for this log entry, computing it on first use.
     * @return the entry info, or null if processing failed.
     */
    public DeviceEventUploadCache.EntryInfo getEntryInfo()
    {
        // completed runs only while mInfo is null, so a non-null result is computed once and
        // reused; a null result is retried on each call, and the failure metric is reported again
        // each time.
        if(mInfo == null)
        {
            mInfo = completed(mEntry);
        }
        if(mInfo == null)
        {
            MetricsAndLogsMetrics.dropBoxProcessingFailed(mEntry.getTag());
        }
        return mInfo;
    }

    protected abstract DeviceEventUploadCache.EntryInfo completed(DropBoxManager.Entry entry);
    protected abstract boolean innerProcessLine(String line);

    /**
     * Looks up the installed version code of packageName; if the package is not found, the error
     * is logged and the tag is built with version 0.
     */
    protected String createTag(DropBoxManager.Entry entry, String packageName, String packageIdentifer,
                               String identifyingStr)
    {
        PackageManager pkgMan = mContext.getPackageManager();
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = pkgMan.getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, String.format("Could Not find package %s. Error: %s", packageName, e.getMessage()));
        }
        Integer appVersion = null;
        if(packageInfo != null)
        {
            appVersion = packageInfo.versionCode;
        }
        return createTag(entry, packageIdentifer, appVersion, identifyingStr);
    }

    protected String createTag(DropBoxManager.Entry entry, String packageIdentifer,
                               Integer appVersion, String identifyingStr)
    {
        // Example: tag system_app_anr, identifier pkg and version 12 give
        // DropBox.system_app_anr.pkg.v12.<formatted entry date>.<hash of identifyingStr>.
        int intAppVersion = appVersion == null ? 0 : appVersion;
        Date entryDate = new Date(entry.getTimeMillis());
        return String.format("DropBox.%s.%s.v%d.%s.%s", entry.getTag(), packageIdentifer,
                intAppVersion, TimeUtils.formatDate(entryDate), generateBucketId(identifyingStr));
    }

    private String generateBucketId(String toHash)
    {
        String bucket;
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] hash = md.digest(toHash.getBytes());
            // The digest bytes are read as a signed number, so abs() keeps a minus sign out of the
            // hex; toString(16) drops leading zeros, so the id can be shorter than 40 hex digits.
            bucket = new BigInteger(hash).abs().toString(16);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, "Error creating ANR bucket ID" + e.getMessage());
            // Without a SHA1 provider every tag ends in the same NoBucket id rather than the call
            // failing.
            bucket = "NoBucket";
        }
        return bucket;
    }

    public DeviceInfo getDeviceInfo()
    {
        return mDeviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo)
    {
        mDeviceInfo = deviceInfo;
    }

    /**
     * Returns an empty array unless a subclass overrides it.
     */
    public Pattern[] getStatePatterns()
    {
        return new Pattern[0];
    }

    final static class GenericDropBoxEntryProcessor extends DropBoxEntryProcessor
    {

        public GenericDropBoxEntryProcessor(DropBoxManager.Entry entry, Context context)
        {
            super(entry, context);
        }

        @Override
        protected boolean innerProcessLine(String line)
        {
            // Returning false will cause the processing loop to stop
            return false;
        }

        @Override
        protected DeviceEventUploadCache.EntryInfo completed(DropBoxManager.Entry entry)
        {
            Date entryDate = new Date(entry.getTimeMillis());
            // Unlike createTag, this label has no package, version or bucket part, and the
            // priority is always Low.
            String tag = String.format("DropBox.%s.%s", entry.getTag(), TimeUtils.formatDate(entryDate));
            return new DeviceEventUploadCache.EntryInfo(tag, DeviceEventUploadCache.UploadPriority.Low);
        }

    }

}
