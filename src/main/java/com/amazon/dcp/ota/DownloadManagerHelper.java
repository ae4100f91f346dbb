package com.amazon.dcp.ota;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.com.google.inject.Inject;

import java.io.File;

/**
 *
 * Helper class that does most of the heavy lifting to convert a download ID to the
 * location / size of the file at that location.
 *
 *
 */
class DownloadManagerHelper {

    private final IAmazonDownloadManager mDownloadManager;

    @Inject
    public DownloadManagerHelper(IAmazonDownloadManager downloadManager) {
        this.mDownloadManager = downloadManager;
    }

    /**
     * Queries the download manager for the destination file of a download.
     *
     * @param id original download ID
     * @return File object referencing location downloaded, or null if unknown
     */
    public File getFileFromId(long id) {
        File fileOnDisk = null;

        IAmazonDownloadManager.ResultSet cursor = mDownloadManager.createQuery().setFilterById(new long[]{id}).runQuery();
        try {
            if (cursor.moveToFirst()){
                final String filePath = cursor.getDestinationFile();
                if (filePath != null) {
                    fileOnDisk = new File(filePath);
                }
            }
        } finally {
            cursor.close();
        }

        return fileOnDisk;
    }

    /**
     * Queries the download manager for how many bytes of the download have been downloaded.
     *
     * @param id original download ID
     * @return number of bytes downloaded or 0 if ID does not exist
     */
    public long getDownloadedBytesForId(long id) {
        long downloadedBytes = 0;

        IAmazonDownloadManager.ResultSet cursor = mDownloadManager.createQuery().setFilterById(new long[]{id}).runQuery();
        try {
            if (cursor.moveToFirst()){
                downloadedBytes = cursor.getDownloadedSize();
            }
        } finally {
            cursor.close();
        }

        return downloadedBytes;
    }

}
