package com.amazon.dcp.ota;

import android.content.Context;
import android.net.Uri;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.com.google.inject.Inject;

/**
 * An implementation of the download observer interface.  Currently just a hook point to
 * notify content observers of the download's URI.
 */
class DCPDownloadObserver implements IAmazonDownloadManager.IDownloadObserver {

    private static final String TAG = DCPDownloadObserver.class.getName();

    private final Context mContext;

    /**
     * All injected parameters must be on the constructor here.
     */
    @Inject
    DCPDownloadObserver(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onProgressUpdate(long downloadId, String trackingId,
                                 long downloadedBytes, long totalBytes, long timeStamp) {
        notifyObservers(trackingId);
    }

    @Override
    public void onStateUpdate(long downloadId, String trackingId,
                              IAmazonDownloadManager.IDownloadStatus status, long timeStamp) {
        notifyObservers(trackingId);
    }

    private void notifyObservers(String trackingId) {
        final Uri uri = Uri.parse(trackingId);
        mContext.getContentResolver().notifyChange(uri, null);
    }
}
