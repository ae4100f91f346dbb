/*
 * Copies every row of a content provider query into the device event log under one fixed tag.
 * writeEventRecords first asks the content resolver for the URI's MIME type, then queries the
 * provider and passes the cursor to dumpQueryToLog, which uses CursorReader to turn each row into
 * a "name=value,..." line. The returned EntryInfo carries the log tag. It is null when the
 * provider is unknown, the query gives no cursor, or the result is empty.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class ContentProviderEventCollector extends DeviceEventCollector {
    private static final String TAG = ContentProviderEventCollector.class.toString();

    private final Context mContext;

    private final Uri mProviderUri;

    private final String mLogTag;

    public ContentProviderEventCollector(Context context, Uri contentProviderUri, String logTag) {
        super("ContentProvider", context);
        mContext = context;
        mProviderUri = contentProviderUri;
        mLogTag = logTag;
    }

    @Override
    public DeviceEventUploadCache.EntryInfo writeEventRecords(DetLogWriter logWriter) throws IOException {
        DeviceEventUploadCache.EntryInfo entryInfo = null;
        // A null type means no provider answers for this URI, so no query is made and null is
        // returned.
        String uriType = mContext.getContentResolver().getType(mProviderUri);
        if (uriType == null) {
            Log.e(TAG, "Unrecognized content provider: " + mProviderUri.toString());
        } else {
            Cursor cursor = getCursor();
            if (cursor != null) {
                // The finally block closes the cursor even when writing a line throws IOException.
                try {
                    entryInfo = dumpQueryToLog(logWriter, cursor);
                } finally {
                    cursor.close();
                }
            }
        }
        return entryInfo;
    }

    /**
     * With null projection, selection and sort order, the query asks for all columns and all rows.
     * RuntimeExceptions and Errors are logged and swallowed, so the caller gets null and writes
     * nothing.
     */
    private Cursor getCursor() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(mProviderUri, null, null, null, null);
            if (cursor == null) {
                Log.e(TAG, "Null cursor received from: " + mProviderUri.toString());
            }
        } catch (RuntimeException e) {
            Log.e(TAG, String.format("RuntimeException occured while fetching content provider from %s. Error: %s", mProviderUri, e.getMessage()));
        } catch (Error e) {
            Log.e(TAG, String.format("Error occured while fetching content provider from %s. Error: %s", mProviderUri, e.getMessage()));
        }
        return cursor;
    }

    private DeviceEventUploadCache.EntryInfo dumpQueryToLog(DetLogWriter logWriter, Cursor cursor) throws IOException {
        DeviceEventUploadCache.EntryInfo entryInfo;
        // moveToFirst is false on an empty result; returning null means no cache entry is made.
        if (!cursor.moveToFirst()) {
            Log.w(TAG, "Empty cursor received from " + mProviderUri.toString());
            entryInfo = null;
        } else {
            CursorReader reader = new CursorReader(cursor);
            String next;
            // A do-while is used because moveToFirst has already placed the cursor on the first
            // row. Each pass writes the current row, then advances.
            do {
                next = reader.readRow();
                logWriter.writeLine(mLogTag, next);
            } while (cursor.moveToNext());

            entryInfo = new DeviceEventUploadCache.EntryInfo(mLogTag);
        }
        return entryInfo;
    }

    /**
     * Column names are read once. One StringBuilder is reused for every row and cleared at the
     * start of each.
     */
    private static class CursorReader {
        private final Cursor mCursor;

        private final String[] mColumnNames;

        private final StringBuilder mStringBuilder;

        public CursorReader(Cursor cursor) {
            mCursor = cursor;
            mColumnNames = cursor.getColumnNames();
            mStringBuilder = new StringBuilder();
        }

        public String readRow() {
            String row = null;
            // Gives null unless the cursor sits on a real row.
            if (!mCursor.isAfterLast() && !mCursor.isBeforeFirst()) {
                mStringBuilder.setLength(0);
                for (int i = 0; i < mColumnNames.length; ++i) {
                    String name = MetricsHelper.sanitizeForDET(mColumnNames[i]);
                    String value = MetricsHelper.sanitizeForDET(mCursor.getString(i));
                    if (i != 0) {
                        mStringBuilder.append(",");
                    }
                    // For example, columns id and name holding 7 and x give "id=7,name=x", after
                    // both sides are sanitized.
                    mStringBuilder.append(name).append("=").append(value);
                }
                row = mStringBuilder.toString();
            }
            return row;
        }
    }
}
