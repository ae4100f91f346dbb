// Stand-in for the vendor device service com.amazon.android.app.IAmazonDownloadManager
// (the "amazon_download" system service), which can't be had: members the app calls only.
package com.amazon.android.app;

import android.net.Uri;

public interface IAmazonDownloadManager {
    IQuery createQuery();
    ARequest createRequest(Uri uri);
    long enqueue(ARequest request);
    int pause(long... ids);
    int resume(long... ids);
    int remove(long... ids);
    boolean optOutOfCmsStatusReporting();
    void disableNetworkPrompt(long[] ids);

    interface IQuery {
        IQuery setFilterById(long[] ids);
        IQuery setFilterByStatus(int status);
        ResultSet runQuery();
    }

    abstract class ARequest {
        public abstract ARequest setTitle(CharSequence title);
        public abstract ARequest setDescription(CharSequence description);
        public abstract ARequest setAllowedNetworkTypes(int flags);
        public abstract ARequest setDestinationToSystemCache();
        public abstract ARequest setDestinationInExternalPublicDir(String dirType, String subPath);
    }

    interface ResultSet {
        boolean moveToFirst();
        boolean moveToNext();
        boolean hasNext();
        void close();
        String getUri();
        long getTimestamp();
        long getDownloadId();
        int getTranslatedStatus();
        long getReason();
        String getDestinationFile();
        long getDownloadedSize();
    }

    /**
     * Declares no members here, so the status passed to onStateUpdate can't be read through this
     * type.
     */
    interface IDownloadStatus {
    }

    interface IDownloadObserver {
        void onProgressUpdate(long downloadId, String trackingId, long downloadedBytes, long totalBytes, long timeStamp);
        void onStateUpdate(long downloadId, String trackingId, IDownloadStatus status, long timeStamp);
    }
}
