package com.amazon.dcp.ota;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.android.app.IAmazonDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's "amazon_download" service: a request is fetched at once into the given folder,
 * its row is then successful (or failed with the HTTP status) and DOWNLOAD_COMPLETE is broadcast.
 */
class DeviceDownloadService implements IAmazonDownloadManager {
    static class Row {
        long id;
        String uri;
        int status = DownloadManager.STATUS_PENDING;
        long reason;
        String file;
        long size;
    }

    final Map<Long, Row> rows = new LinkedHashMap<Long, Row>();
    private final File mFolder;
    private final Context mContext;
    private long mNextId = 1;

    DeviceDownloadService(Context context, File folder) {
        mContext = context;
        mFolder = folder;
    }

    /** A finished download of the given file, as the service would report it. */
    long addDownloaded(File file) {
        Row row = new Row();
        row.id = mNextId++;
        row.uri = Uri.fromFile(file).toString();
        row.status = DownloadManager.STATUS_SUCCESSFUL;
        row.file = file.getAbsolutePath();
        row.size = file.length();
        rows.put(row.id, row);
        return row.id;
    }

    private static class Request extends ARequest {
        final Uri mUri;

        Request(Uri uri) {
            mUri = uri;
        }

        public ARequest setTitle(CharSequence title) { return this; }
        public ARequest setDescription(CharSequence description) { return this; }
        public ARequest setAllowedNetworkTypes(int flags) { return this; }
        public ARequest setDestinationToSystemCache() { return this; }
        public ARequest setDestinationInExternalPublicDir(String dirType, String subPath) { return this; }
    }

    public ARequest createRequest(Uri uri) {
        return new Request(uri);
    }

    public synchronized long enqueue(ARequest request) {
        Row row = new Row();
        row.id = mNextId++;
        row.uri = ((Request) request).mUri.toString();
        File file = new File(mFolder, "download-" + row.id);
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(row.uri).openConnection();
            if (connection.getResponseCode() != 200) {
                row.status = DownloadManager.STATUS_FAILED;
                row.reason = connection.getResponseCode();
            } else {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
                row.status = DownloadManager.STATUS_SUCCESSFUL;
                row.file = file.getAbsolutePath();
                row.size = file.length();
            }
        } catch (java.io.IOException e) {
            row.status = DownloadManager.STATUS_FAILED;
            row.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
        }
        rows.put(row.id, row);
        mContext.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        return row.id;
    }

    public int pause(long... ids) { return ids.length; }
    public int resume(long... ids) { return ids.length; }

    public synchronized int remove(long... ids) {
        int n = 0;
        for (long id : ids) {
            n += rows.remove(id) == null ? 0 : 1;
        }
        return n;
    }

    public boolean optOutOfCmsStatusReporting() { return true; }
    public void disableNetworkPrompt(long[] ids) { }

    public IQuery createQuery() {
        return new IQuery() {
            long[] mIds;
            Integer mStatus;

            public IQuery setFilterById(long[] ids) { mIds = ids; return this; }
            public IQuery setFilterByStatus(int status) { mStatus = status; return this; }

            public ResultSet runQuery() {
                final List<Row> found = new ArrayList<Row>();
                synchronized (DeviceDownloadService.this) {
                    for (Row row : rows.values()) {
                        boolean idMatches = mIds == null;
                        for (int i = 0; mIds != null && i < mIds.length; i++) {
                            idMatches |= mIds[i] == row.id;
                        }
                        if (idMatches && (mStatus == null || (mStatus & row.status) != 0)) {
                            found.add(row);
                        }
                    }
                }
                return new ResultSet() {
                    int mPos = -1;

                    Row row() { return found.get(mPos); }
                    public boolean moveToFirst() { mPos = 0; return !found.isEmpty(); }
                    public boolean moveToNext() { return ++mPos < found.size(); }
                    public boolean hasNext() { return mPos + 1 < found.size(); }
                    public void close() { }
                    public String getUri() { return row().uri; }
                    public long getTimestamp() { return 0; }
                    public long getDownloadId() { return row().id; }
                    public int getTranslatedStatus() { return row().status; }
                    public long getReason() { return row().reason; }
                    public String getDestinationFile() { return row().file; }
                    public long getDownloadedSize() { return row().size; }
                };
            }
        };
    }
}
