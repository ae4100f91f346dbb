/*
 * Copies the text of one DropBox entry into a log writer line by line, while also feeding each
 * line to the processor chosen for the entry's tag. After the text ends, that processor's
 * getEntryInfo supplies the upload label. The component name written with each line is the entry
 * tag, with the entry's formatted date appended when the collector is built with timestamps.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.os.DropBoxManager;
import android.util.Log;

import com.amazon.dcp.framework.StreamHelpers;
import com.amazon.dcp.framework.TimeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Collects the text of a single DropBox entry.
 */
class DropBoxEventCollector extends DeviceEventCollector
{
    private static final String TAG = DropBoxEventCollector.class.getName();
    private final DropBoxManager.Entry mEntry;
    private final boolean mIncludeTimeStampInComp;
    private final DropBoxEntryProcessor mEntryProcessor;

    DropBoxEventCollector(Context context, DropBoxManager.Entry entry, boolean includeTimeStampInComp)
    {
        super("DropBoxCollector", context);
        mEntry = entry;
        mEntryProcessor = DropBoxEntryProcessor.getEntryProcessor(context, mEntry);
        mIncludeTimeStampInComp = includeTimeStampInComp;
    }

    static DropBoxEventCollector createCollectorWithTimeStamps(Context context, DropBoxManager.Entry entry)
    {
        return new DropBoxEventCollector(context, entry, true);
    }

    static DropBoxEventCollector createCollectorWithoutTimeStamps(Context context, DropBoxManager.Entry entry)
    {
        return new DropBoxEventCollector(context, entry, false);
    }

    @Override
    public DeviceEventUploadCache.EntryInfo writeEventRecords(DetLogWriter writer) throws IOException
    {
        InputStream entryInputStream = mEntry.getInputStream();
        DeviceEventUploadCache.EntryInfo entryInfo = null;
        // An entry with no text writes nothing and returns null.
        if(entryInputStream == null)
        {
            Log.i(TAG, "Entry Skipped because its text could not be found");
        }
        else
        {
            String comp;
            if(mIncludeTimeStampInComp)
            {
                // Example: tag data_app_crash becomes data_app_crash.<formatted entry date>.
                comp = String.format("%s.%s", mEntry.getTag(), TimeUtils.formatDate(new Date(mEntry.getTimeMillis())));
            }
            else
            {
                comp = mEntry.getTag();
            }
            Date entryTime = new Date(mEntry.getTimeMillis());

            BufferedReader reader = null;
            try
            {
                reader = new BufferedReader(new InputStreamReader(entryInputStream));
                String line;

                while ((line = reader.readLine()) != null)
                {
                    // Every line is written whatever the processor does with it; the processor
                    // only stops reading once its innerProcessLine returns false.
                    mEntryProcessor.processLine(line);
                    writer.writeLine(entryTime, comp, line);
                }
            }
            catch(IOException e)
            {
                Log.w(TAG, "IOException during writeEventRecords: " + e.getMessage());
                // Rethrown after logging, so getEntryInfo below is reached only when the whole
                // text was read and written.
                throw e;
            }
            finally
            {
                // Both are closed even when reading or writing fails.
                StreamHelpers.closeReader(reader);
                StreamHelpers.closeStream(entryInputStream);
            }
            entryInfo = mEntryProcessor.getEntryInfo();
        }
        return entryInfo;
    }



}
