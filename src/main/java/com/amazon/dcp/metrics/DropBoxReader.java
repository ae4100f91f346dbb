/*
 * Walks DropBox entries in time order from a start time, passing those whose tag is in a given set
 * to an EntryProcessor and closing every entry it visits. mTime tracks how far the walk got and is
 * read back with getLastProcessedEntryTime.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.os.DropBoxManager;

import java.util.Set;

class DropBoxReader
{
    interface EntryProcessor
    {
        /**
         * Try to process the entry. Return true if this was successful,
         * false if it was unsuccessful(but has been attempted).
         */
        boolean tryProcess(DropBoxManager.Entry entry);
    }

    private final Context mContext;
    private final Set<String> mTagsToProcess;
    private long mTime;

    DropBoxReader(Context context, Set<String> tagsToProcess, long startTime)
    {
        if(context == null || tagsToProcess == null)
        {
            throw new IllegalArgumentException("One or more parameters are null");
        }

        mContext = context;
        mTagsToProcess = tagsToProcess;
        mTime = startTime;
    }

    void processEach(EntryProcessor processor)
    {
        DropBoxManager dbManager = (DropBoxManager) mContext.getSystemService(Context.DROPBOX_SERVICE);
        // getNextEntry returns the first entry after mTime, so setting mTime to each entry's time
        // moves the walk forward; after a failed entry, mTime holds that entry's time.
        DropBoxManager.Entry entry = dbManager.getNextEntry(null, mTime);
        while (entry != null)
        {
            mTime = entry.getTimeMillis();
            if(!processAndClose(processor, entry))
            {
                break;
            }
            entry = dbManager.getNextEntry(null, mTime);
        }
    }

    private boolean processAndClose(EntryProcessor processor, DropBoxManager.Entry entry)
    {
        boolean success = true;
        try
        {
            // Entries with other tags are closed unprocessed and count as success, so they never
            // stop the walk.
            if(mTagsToProcess.contains(entry.getTag()))
            {
                success = processor.tryProcess(entry);
            }
        }
        finally
        {
            entry.close();
        }
        return success;
    }

    long getLastProcessedEntryTime()
    {
        return this.mTime;
    }

}
