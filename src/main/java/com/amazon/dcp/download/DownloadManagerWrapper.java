package com.amazon.dcp.download;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.amazon.dcp.framework.ReflectionHelper;
import com.amazon.dcp.framework.SystemVersionHelpers;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A wrapper for DownloadManager, that allows us to define extra functionality, namely
 * the ability to ask if a specific item exists, had finished downloading or if it failed.
 */
public class DownloadManagerWrapper {

    public static final String TAG = DownloadManagerWrapper.class.getName();
    private DownloadManager mManager;

    /**
     * This leaves the manager null, so the delegating methods need a subclass that overrides them.
     */
    protected DownloadManagerWrapper() {

    }

    /**
     * Creates a DownloadManagerWrapper from an actual DownloadManager.
     */
    public DownloadManagerWrapper(final DownloadManager manager) {
        mManager = manager;
    }

    /**
     * @see DownloadManager.enqueue
     * NOTE: it only takes a DownloadManagerWrapper.Request.
     */
    public long enqueue(final Request req) {
        // Only the request itself is passed on. Its getRow values are a separate record that the
        // caller reads.
        return mManager.enqueue(req);
    }

    /**
     * @see DownloadManager.query
     * NOTE: it only takes a DownloadManagerWrapper.Query.
     */
    public Cursor query(final Query query) {
       // getDownloadItemId and getCursor both query through here, so overriding this changes their
       // results too.
       return mManager.query(query);
    }

    /**
     * @see DownloadManager.remove
     */
    public int remove(final long... ids) {
        return mManager.remove(ids);
    }

    /**
     * Determines if a given item exists, returning the underlying DownloadManager id.
     * It returns -1 when the item does not exist or it's not in the desired state.
     *
     * @param url The url of the item to ask about.
     * @param desiredStatus Which download status are we looking for.
     * @return The id used by DownloadManager for the item.
     */
    public long getDownloadItemId(final String url,
                                  final int desiredStatus) {
        // Among rows in the desired status whose URI equals url, this returns the id of the most
        // recently modified one. It returns -1 when no row matches or the query gives no cursor.
        long downloadId = -1;
        final Query query = new Query();
        query.setFilterByStatus(desiredStatus);
        final Cursor cursor = query(query);
        if (cursor == null) {
            return -1;
        }

        // Starting at Long.MIN_VALUE with >= lets the first match win at any timestamp. On a tie
        // the later row wins: timestamps 100, 200, 200 give the third row's id.
        long maxTimestamp = Long.MIN_VALUE;
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    final String uriColumn = DownloadManager.COLUMN_URI;
                    final int colUriColumn = cursor.getColumnIndex(uriColumn);
                    final String itemURI = cursor.getString(colUriColumn);

                    final String idColumn = DownloadManager.COLUMN_ID;
                    final int colIdColumn = cursor.getColumnIndex(idColumn);

                    final String currentTimestampColumn =
                            DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP;
                    final int colCurrentTimestampColumn = cursor.getColumnIndex(currentTimestampColumn);

                    final long lastModifiedTimestamp = cursor.getLong(colCurrentTimestampColumn);
                    // Matching is exact and case-sensitive, and url must not be null.
                    if (0 ==  itemURI.compareTo(url) && lastModifiedTimestamp >= maxTimestamp ) {
                        downloadId = cursor.getLong(colIdColumn);
                        maxTimestamp = lastModifiedTimestamp;
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            // The cursor is closed even if reading a column throws.
            cursor.close();
        }
        return downloadId;
    }

    /**
     * Determines if a given item exists in the desired status.
     * If returns true, it's OK to get the item's id using getDownloadItemId
     *
     * @param url The url of the item to ask about.
     * @param desiredStatus Which download status are we looking for.
     * @return true if item currently is on the download manager.
     */
    public boolean doesItemExists(final String url, final int desiredStatus) {
        final long id = getDownloadItemId(url, desiredStatus);
        // -1 is the not-found marker that getDownloadItemId returns.
        return id != -1;
    }

    /**
     * Determines if a given download id succeeded or not.
     *
     * @param downloadId The id used by DownloadManager for this item.
     * @return true is the item's downloaded successfully.
     */
    public boolean downloadSucceeded(final long downloadId) {
        boolean isSuccess = false;
        // Only the first row is read. An unknown id gives false, as does any status other than
        // successful.
        final Cursor cursor = getCursor(downloadId);
        if (cursor == null) {
            return false;
        }

        try {
            if (cursor.moveToFirst()) {
                final String columnName = DownloadManager.COLUMN_STATUS;
                final int columnIndex = cursor.getColumnIndex(columnName);
                final int columnValue = cursor.getInt(columnIndex);
                if (columnValue == DownloadManager.STATUS_SUCCESSFUL) {
                    isSuccess = true;
                }
            }
        } finally {
            cursor.close();
        }
        return isSuccess;
    }

    /**
     * Determines why an item failed downloading
     *
     * @param downloadId The id used by DownloadManager for this item.
     * @return The value of the reason column for the item, -1 if the item is not found.
     */
    public int getDownloadFailReason(final long downloadId) {
        // The reason column is returned whatever the item's status, so running or successful items
        // also give a value. -1 means the id was not found.
        int reason = -1;
        final Cursor cursor = getCursor(downloadId);
        if (cursor == null) {
            return -1;
        }

        try {
            if (cursor.moveToFirst()) {
                final String columnName = DownloadManager.COLUMN_REASON;
                final int columnIndex = cursor.getColumnIndex(columnName);
                reason = cursor.getInt(columnIndex);
            }
        } finally {
            cursor.close();
        }
        return reason;
    }

    /**
     * Both per-id lookups go through this single-id filter.
     */
    protected Cursor getCursor(final long downloadId) {
        final Query query = new Query();
        query.setFilterById(downloadId);
        return query(query);
    }

    /**
     * A wrapper for a DownloadManager Request, with the added functionality of
     * having a row's ContentValues
     */
    public static class Request extends DownloadManager.Request {
        /**
         * This holds a copy of the settings under the keys used below. A key is written only when
         * the platform setter returned non-null.
         */
        private final ContentValues mRow;
        private ReflectionHelper mReflectionHelper;
        /**
         * @see DownloadManager.Request(Uri)
         */
        public Request(final Uri uri) {
            super(uri);
            mRow = new ContentValues();
            mReflectionHelper = new ReflectionHelper();
            // The source URI is stored at construction, so every row has "uri".
            mRow.put("uri", uri.toString());
        }

        /**
         * Returns the ContentVlues representation for this Request
         */
        public ContentValues getRow() {
            return mRow;
        }

        /**
         * @see DownloadManager.setDestinationUri(Uri)
         */
        @Override
        public DownloadManager.Request setDestinationUri(final Uri destinationUrl) {
            // Each setter calls the platform first and returns this, so chained calls keep the
            // wrapper type and keep filling the row.
            final Request retval = (super.setDestinationUri(destinationUrl) == null)? null : this;
            if (retval != null) {
                mRow.put("local_uri", destinationUrl.toString());
            }
            return retval;
        }

        /**
         * @see DownloadManager.setDestinationInExternalFilesDir(Context, String, String)
         */
        @Override
        public DownloadManager.Request setDestinationInExternalFilesDir(final Context context,
                                                        final String dirType,
                                                        final String subPath) {
            // The row gets a file URI built from the same dirType and subPath arguments.
            if (super.setDestinationInExternalFilesDir(context, dirType, subPath) == null) {
                return null;
            }
            // getExternalFilesDir returns null when storage is unavailable. new File(null,
            // subPath) then resolves to subPath alone.
            final File parentDir = context.getExternalFilesDir(dirType);
            return setDestinationInFolder(parentDir, subPath);
        }

        /**
         * @see DownloadManager.setDestinationInExternalPublicDir(String, String)
         */
        @Override
        public DownloadManager.Request setDestinationInExternalPublicDir(final String dirType,
                                                         final String subPath) {
            if (super.setDestinationInExternalPublicDir(dirType, subPath) == null) {
                return null;
            }
            final File parentDir = Environment.getExternalStoragePublicDirectory(dirType);
            return setDestinationInFolder(parentDir, subPath);
        }

        private DownloadManager.Request setDestinationInFolder(final File parentDir,
                                               final String subPath) {
            final File folder = new File(parentDir, subPath);
            mRow.put("local_uri", Uri.fromFile(folder).toString());
            return this;
        }

        /**
         * @see DownloadManager.addRequestHeader(String, String)
         */
        @Override
        public DownloadManager.Request addRequestHeader(final String header, final String value) {
            // Headers are passed to the platform only. They are not recorded in the row.
            return (super.addRequestHeader(header, value) == null)? null : this;
        }

        /**
         * @see DownloadManager.setTitle(CharSequence)
         */
        @Override
        public DownloadManager.Request setTitle(final CharSequence title) {
            final Request retval = (super.setTitle(title) == null)? null : this;
            if (retval != null) {
                mRow.put("title", title.toString());
            }
            return retval;
        }

        /**
         * @see DownloadManager.setDescription(CharSequence)
         */
        @Override
        public DownloadManager.Request setDescription(final CharSequence description) {
            final Request retval = (super.setDescription(description) == null)? null : this;
            if (retval != null) {
                mRow.put("description", description.toString());
            }
            return retval;
        }

        /**
         * @see DownloadManager.setMimeType(String)
         */
        @Override
        public DownloadManager.Request setMimeType(final String mimeType) {
            final Request retval = (super.setMimeType(mimeType) == null)? null : this;
            if (retval != null) {
                mRow.put("media_type", mimeType);
            }
            return retval;
        }

        /**
         * @see DownloadManager.setShowRunningNotification(boolean)
         */
        @Override
        public DownloadManager.Request setShowRunningNotification(final boolean show) {
            // Notification, network type, roaming and visibility settings are passed through
            // without being recorded in the row.
            return (super.setShowRunningNotification(show) == null)? null : this;
        }

        /**
         * @see DownloadManager.setAllowedNetworkTypes(int)
         */
        @Override
        public DownloadManager.Request setAllowedNetworkTypes(final int flags) {
            return (super.setAllowedNetworkTypes(flags) == null)? null : this;
        }

        /**
         * @see DownloadManager.setAllowedOverRoaming(boolean)
         */
        @Override
        public DownloadManager.Request setAllowedOverRoaming(final boolean allowed) {
            return (super.setAllowedOverRoaming(allowed) == null)? null : this;
        }

        /**
         * @see DownloadManager.setVisibleInDownloadsUi(boolean)
         */
        @Override
        public DownloadManager.Request setVisibleInDownloadsUi(final boolean isVisible) {
            return (super.setVisibleInDownloadsUi(isVisible) == null)? null : this;
        }

        /**
         * Invokes the hidden method in Android DownloadManager
         * @throws IllegalAccessException
         * @throws InvocationTargetException
         */
        public DownloadManager.Request setDestinationToSystemCachePartition()
            throws IllegalAccessException, InvocationTargetException {
            // Below Honeycomb nothing changes and this is returned. Otherwise the method is found
            // by name at run time, and reflection exceptions reach the caller.
            if (!SystemVersionHelpers.isLessThanHoneycomb()) {
                // super.getClass() is the same as getClass(), the runtime class of this object.
                Method method = mReflectionHelper.getHiddenMethod(super.getClass(), "setDestinationToSystemCache");
                return (DownloadManager.Request) mReflectionHelper.invoke(method,this);
            }
            return this;
        }
    }

    /**
     * A wrapper for DownloadManager Query with the ability to return the actual filter
     * values, since DownloadManager, for some reason is hiding this information.
     */
    public static class Query extends DownloadManager.Query {

        /**
         * The defaults describe an unfiltered query: no ids and every status.
         */
        private long [] mIds = new long [0];
        // All five DownloadManager status flags
        private int mFlags = 31;

        /**
         * @see DownloadManager.setFilterById(long...)
         */
        @Override
        public Query setFilterById(final long ... ids) {
            final Query retval = (super.setFilterById(ids) == null)? null : this;
            if (retval != null) {
                // The caller's array is kept as passed, so changing it after this call changes
                // what getFilterByIds returns.
                mIds = ids;
            }
            return retval;
        }

        /**
         * @see DownloadManager.setFilterByStatus(int)
         */
        @Override
        public Query setFilterByStatus(final int flags) {
            final Query retval = (super.setFilterByStatus(flags) == null)? null : this;
            if (retval != null) {
                // Each call replaces the stored bitmask rather than combining it with the previous
                // one.
                mFlags = flags;
            }
            return retval;
        }

        /**
         * Returns all the downloads ids that will be included in a query.
         */
        public long [] getFilterByIds() {
            // Returns a copy, so callers cannot change the stored filter through the result.
            return Arrays.copyOf(mIds, mIds.length);
        }

        /**
         * Returns a bitmask
         * @see DownloadManager.STATUS_PENDING
         * @see DownloadManager.STATUS_RUNNING
         * @see DownloadManager.STATUS_PAUSED
         * @see DownloadManager.STATUS_FAILED
         * @see DownloadManager.STATUS_SUCCESSFUL
         */
        public int getFilterByStatus() {
            return mFlags;
        }
    }
}
