package com.amazon.dcp.framework;

import android.content.Context;
import android.net.Uri;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.com.google.inject.Inject;

/**
 * This class is a wrapper for the Download Manager. Code that deals with checking the status
 * of downloads and working on their results is placed in this one spot.
 */
public class DownloadManagerWrapper {

    public static final String TAG = DownloadManagerWrapper.class.getName();
    private IAmazonDownloadManager mManager;
    private Context mContext;

    /**
     * Leaves mManager and mContext null, so every method that reaches mManager needs the injected
     * constructor.
     */
    protected DownloadManagerWrapper() {
        super();
    }

    @Inject
    public DownloadManagerWrapper(final IAmazonDownloadManager manager, final Context context) {
        mManager = manager;
        mContext = context;
    }

    public IAmazonDownloadManager.IQuery createQuery() {
        return mManager.createQuery();
    }

    public IAmazonDownloadManager.ARequest createRequest(final Uri request) {
        return mManager.createRequest(request);
    }

    public long enqueue(final IAmazonDownloadManager.ARequest request) {
        return mManager.enqueue(request);
    }

    /**
     * The ids are forwarded as one array, and the count returned is whatever the manager reports.
     */
    public int pause(final long... id) {
        return mManager.pause(id);
    }

    public int resume(final long... id) {
        return mManager.resume(id);
    }

    public int remove(final long... id) {
        return mManager.remove(id);
    }

    /**
     * This method should be called whenever we need to get the ID of a particular package if it
     * exists in the DownloadManager. It will search through all of the downloads and return back
     * the ID only if both the package name and current status matches what we are currently
     * searching for. The ID of the most current match will be returned if multiple entries exist
     * with the same status and package name.
     * @param packageName The name of the update package we want to search for.
     * @param status The current status of the package we want to search for.
     * @return The ID of the package we are searching for, or -1 if no downloads exist.
     */
    public long getDownloadItemId(final String packageName, final int status) {
        // -1 means no match. Starting at Long.MIN_VALUE lets the first matching row always be
        // taken.
        long retVal = -1;
        long lastModifiedTime = Long.MIN_VALUE;

        IAmazonDownloadManager.IQuery query = mManager.createQuery();
        // The query can only narrow by status here, so the package name is checked row by row
        // below.
        query.setFilterByStatus(status); // Prefilter for status, not package name.
        IAmazonDownloadManager.ResultSet result = query.runQuery();
        if (result != null) {
            try {
                // First Check if an item with the same packageName exists..
                // This will not return any download ids if no existing ones are found.
                if (result.moveToFirst()) {
                    do {
                        String uri = result.getUri();
                        // Compare the uri names.
                        if (uri.compareTo(packageName) == 0) {
                            // Don't keep matching all other old files. Keep the most recent one.
                            final long curModTime = result.getTimestamp();
                            // Using >= means that among equal timestamps the later row wins.
                            // Timestamps 100, 300, 300 give the id of the third row.
                            if (curModTime >= lastModifiedTime) {
                                lastModifiedTime = curModTime;
                                retVal = result.getDownloadId();
                            }
                        }
                    } while (result.hasNext() && result.moveToNext());
                }
            } finally {
                // The result set is closed even if a getter throws part-way through the rows.
                result.close();
            }
        }
        return retVal;
    }

    /**
     * This method should be called whenever we need to find if an item exists in the
     * DownloadManager. It will search through all of the downloads and see if both the package name
     * and status matches what we are currently searching for.
     * @param packageName The name of the update package we want to search for.
     * @param status The status of the package we want to search for.
     * @return True if the package was found in the download manager, false if it was not.
     */
    public boolean doesItemExist(final String packageName, final int status) {
        final long item = getDownloadItemId(packageName, status);
        // Any id other than -1 counts as present, whatever its value.
        return (item != -1);
    }

    /**
     * Checks if the item given by downloadId was successfully downloaded.
     * Returns false if the table query fails to produce results
     * @param downloadId the id of the download
     * @return true if the download succeeded, false otherwise
     */
    public boolean downloadSucceeded(final long downloadId) {
        boolean downloadSuccessful = false;
        final IAmazonDownloadManager.ResultSet downloadedResult = getResults(downloadId);

        if (downloadedResult != null) {
            try {
                // An empty result counts as not succeeded. The finally block still closes the
                // result set on this early return.
                if (!downloadedResult.moveToFirst()) {
                    return false; // All queries will return false if failed.
                }

                final int status = downloadedResult.getTranslatedStatus();
                // 8 is the successful status
                if (status == 8) {
                    downloadSuccessful = true;
                }
            } finally {
                downloadedResult.close();
            }
        }

        return downloadSuccessful;
    }

    public long getDownloadFailReason(final long downloadId) {
        // Stays -1 when the query returns null or no row. Otherwise it holds the reason reported
        // for that download.
        long returnReason = -1;

        final IAmazonDownloadManager.ResultSet result = getResults(downloadId);
        if (result != null) {
            try {
                if (result.moveToFirst()) {
                    returnReason = result.getReason();
                }
            } finally {
                result.close();
            }
        }

        return returnReason;
    }

    /**
     * Wrapper call for the download manager's opt out of CMS status reporting.
     * @return the result reported by the download manager.
     */
    public boolean optOutOfCmsStatusReporting() {
        return mManager.optOutOfCmsStatusReporting();
    }

    /**
     * Can return null, and callers treat null as no rows. The caller must close a non-null result.
     */
    protected IAmazonDownloadManager.ResultSet getResults(final long downloadId) {
        final IAmazonDownloadManager.IQuery queryById = mManager.createQuery();
        queryById.setFilterById(new long[] {downloadId});
        return queryById.runQuery();
    }
}
