/*
 * Queries the log content provider for rows, then opens each row's file by its "_id" and copies
 * the lines to the writer under the "CMSLog" name. It returns entry info named "CMSLogs" once
 * every row has been handled. It returns null when the provider query gives no cursor or a
 * RuntimeException escapes.
 */
package com.amazon.dcp.metrics;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.amazon.dcp.framework.StreamHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Collects the CMS Log content provider logs and writes them out for upload.
 */
public class CMSLogsCollector extends DeviceEventCollector {
    private static final String TAG = CMSLogsCollector.class.getName();

    private final Context mContext;

    public CMSLogsCollector(Context context) {
        super("CMSLogs", context);
        mContext = context;
    }

    @Override
    protected DeviceEventUploadCache.EntryInfo writeEventRecords(DetLogWriter writer) throws IOException {
        Cursor cursor = null;
        try {
            Log.v(TAG, "Starting to write CMS logs");
            ContentResolver cr = mContext.getContentResolver();
            // The projection is null, which requests all columns, but only "_id" is read below.
            cursor = cr.query(Uri.parse("content://com.amazon.kindle.cms.log"), null, null, null, null);
            if (cursor == null) {
                Log.w(TAG, "Could not find CMS content provider to upload logs");
                // The finally block still runs on this return; the cursor is null, so nothing is
                // closed.
                return null;
            }

            // On an empty cursor, isAfterLast is already true, so the loop is skipped and the
            // entry info is still returned.
            cursor.moveToFirst();

            while(!cursor.isAfterLast()) {
                String logId = cursor.getString(cursor.getColumnIndex("_id"));
                Log.v(TAG, "Starting to write CMS logs with id: " + logId);
                // Errors reading one log file are handled inside writeCmsLog, so the remaining
                // rows are still processed.
                writeCmsLog(writer, cr, logId);
                cursor.moveToNext();
                Log.v(TAG, "Finished to write CMS logs with id: " + logId);
            }

            return new DeviceEventUploadCache.EntryInfo("CMSLogs");
        }
        catch (RuntimeException ex) {
            // A RuntimeException from the query or any row stops the loop, and the method falls
            // through to return null.
            Log.e(TAG, "RuntimeException occured while fetching CMS Log Provider.", ex);
        }
        finally {
            Log.v(TAG, "Finished to write CMS logs");
            // The cursor is closed on every exit path, including the exception path.
            if (cursor != null) {
                cursor.close();
            }
        }


        return null;
    }

    /**
     * logUri holds a row id, which is appended to the provider URI to address that row's file.
     */
    private void writeCmsLog(DetLogWriter writer, ContentResolver cr, String logUri) {
        BufferedReader contentReader = null;
        try {
            String logItemId = "content://com.amazon.kindle.cms.log/" + logUri;
            Uri cmsLogItemUri = Uri.parse(logItemId);
            try {
                // openFileDescriptor signals a missing file with FileNotFoundException, which the
                // IOException handler below catches, so that row is logged and skipped.
                InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(cr.openFileDescriptor(cmsLogItemUri, "r"));
                contentReader = new BufferedReader(new InputStreamReader(input));
                String line;
                while (null != (line = contentReader.readLine())) {
                    writer.writeLine("CMSLog", line);
                }
            }
            catch (IOException ex) {
                Log.e(TAG, String.format("IOException while pulling CMS Log %s. Error: %s", logUri, ex.getMessage()));
            }
        }
        finally {
            // Runs whether or not reading succeeded; contentReader is still null if opening the
            // file failed.
            StreamHelpers.closeReader(contentReader);
        }
    }
}
