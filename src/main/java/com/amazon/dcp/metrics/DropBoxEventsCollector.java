package com.amazon.dcp.metrics;

import android.content.Context;
import android.os.DropBoxManager;

import java.io.IOException;
import java.util.Set;

/**
 * Collector that copies system events from the DropBox data store.
 */
class DropBoxEventsCollector extends DeviceEventCollector
{
    private final Context mContext;
    private IOException mWriteEventException;
    private final DropBoxReader mReader;

    /**
     * Create an instance of the DropBox-events collector
     * @param context the application context
     * @param tagsToUpload the set of DropBox tags to upload
     * @param lastTimeCollected The time the last entry was collected.
     */
    DropBoxEventsCollector(Context context, Set<String> tagsToUpload, long lastTimeCollected)
    {
        super("DropBoxCollector", context);

        if(tagsToUpload == null)
        {
            throw new IllegalArgumentException("List of tags to upload is null");
        }

        mContext = context;
        this.mReader = new DropBoxReader(context, tagsToUpload, lastTimeCollected);
    }

    /**
     * The anonymous processor cannot throw a checked IOException. It stores the exception and
     * returns false, which stops processEach at that entry. The exception is rethrown, wrapped,
     * after the loop.
     */
    @Override
    protected DeviceEventUploadCache.EntryInfo writeEventRecords(final DetLogWriter logWriter) throws IOException
    {
        // Reset so that an exception from an earlier call is not rethrown.
        mWriteEventException = null;
        mReader.processEach(new DropBoxReader.EntryProcessor()
        {
            @Override
            public boolean tryProcess(DropBoxManager.Entry entry)
            {
                boolean success;
                try
                {
                    write(logWriter, entry);
                    success = true;
                }
                catch (IOException e)
                {
                    mWriteEventException = e;
                    success = false;
                }
                return success;
            }
        });

        if(mWriteEventException != null)
        {
            throw new IOException(mWriteEventException);
        }
        // This collector gives no entry info of its own.
        return null;
    }

    /**
     * Each entry gets its own collector with timestamped components.
     */
    void write(DetLogWriter logWriter, DropBoxManager.Entry entry) throws IOException
    {
        DropBoxEventCollector collector = DropBoxEventCollector.createCollectorWithTimeStamps(mContext, entry);
        collector.writeToDetLogWriter(logWriter);
    }
}
