// Stands in for the device's "amazon_download" service (com.amazon.android.app.IAmazonDownloadManager): its
// downloads are rows of the downloads provider (DeviceDownloads). A download runs when the active network is one
// its request allows (else it waits, queued for Wi-Fi or for a network, and starts when the network changes),
// fetching its URL into the request's destination; DOWNLOAD_COMPLETE is broadcast when it ends. Pause and resume
// change the download's state.
package peers.device;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.amazon.android.app.IAmazonDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import peers.device.DeviceDownloads.Row;

public class DeviceDownloadService implements IAmazonDownloadManager {
    private final Context mContext;

    public DeviceDownloadService(Context context) {
        mContext = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                for (Row row : DeviceDownloads.find(null, DownloadManager.STATUS_PAUSED)) {
                    // Downloads the app paused stay paused until it resumes them.
                    if (row.reason != DownloadManager.PAUSED_UNKNOWN) {
                        start(row);
                    }
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static class Request extends ARequest {
        final Uri mUri;
        int mNetworks = ~0;
        File mFolder = Environment.getDownloadCacheDirectory();
        String mName;

        Request(Uri uri) {
            mUri = uri;
        }

        public ARequest setTitle(CharSequence title) { return this; }
        public ARequest setDescription(CharSequence description) { return this; }
        public ARequest setAllowedNetworkTypes(int flags) { mNetworks = flags; return this; }

        public ARequest setDestinationToSystemCache() {
            mFolder = Environment.getDownloadCacheDirectory();
            return this;
        }

        public ARequest setDestinationInExternalPublicDir(String dirType, String subPath) {
            mFolder = Environment.getExternalStoragePublicDirectory(dirType);
            mName = subPath;
            return this;
        }
    }

    public ARequest createRequest(Uri uri) {
        return new Request(uri);
    }

    public long enqueue(ARequest request) {
        Request r = (Request) request;
        Row row = DeviceDownloads.add(r.mUri.toString(), r.mNetworks, r.mFolder, r.mName);
        // Unlike the platform DownloadManager, whose enqueue returns at once while the download
        // runs in the background, the fetch here runs on the calling thread. Enqueue therefore
        // returns only after the file is written or the download has failed, and only a pause made
        // from another thread can stop the copy loop early.
        start(row);
        return row.id;
    }

    /** Runs the download now if the active network is one its request allows; otherwise it waits. */
    private void start(Row row) {
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            DeviceDownloads.change(row, DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_WAITING_FOR_NETWORK);
        } else if ((row.networks & (1 << network.getType())) == 0) {
            // NETWORK_MOBILE is 1 << TYPE_MOBILE and NETWORK_WIFI is 1 << TYPE_WIFI.
            DeviceDownloads.change(row, DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_QUEUED_FOR_WIFI);
        } else {
            DeviceDownloads.change(row, DownloadManager.STATUS_RUNNING, 0);
            fetch(row);
        }
    }

    /** Fetches the URL into the download's file, unless paused meanwhile; a failure keeps the HTTP status. */
    private void fetch(Row row) {
        int status = DownloadManager.STATUS_SUCCESSFUL;
        int reason = 0;
        row.size = 0;
        try {
            URLConnection connection = new URL(row.uri).openConnection();
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != 200) {
                status = DownloadManager.STATUS_FAILED;
                reason = ((HttpURLConnection) connection).getResponseCode();
            } else {
                row.total = connection.getContentLengthLong();
                row.file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(row.file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; row.status == DownloadManager.STATUS_RUNNING && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        row.size += n;
                    }
                }
            }
        } catch (IOException e) {
            status = DownloadManager.STATUS_FAILED;
            reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
        }
        if (row.status == DownloadManager.STATUS_RUNNING) {
            DeviceDownloads.change(row, status, reason);
            mContext.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, row.id));
        }
    }

    /** Pauses the downloads not yet ended; the platform reports a download the app paused as PAUSED_UNKNOWN. */
    public int pause(long... ids) {
        List<Row> rows = DeviceDownloads.find(ids,
                DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        for (Row row : rows) {
            DeviceDownloads.change(row, DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_UNKNOWN);
        }
        return rows.size();
    }

    public int resume(long... ids) {
        List<Row> rows = DeviceDownloads.find(ids, DownloadManager.STATUS_PAUSED);
        for (Row row : rows) {
            start(row);
        }
        return rows.size();
    }

    public int remove(long... ids) {
        return DeviceDownloads.delete(ids);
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
                final List<Row> found = DeviceDownloads.find(mIds, mStatus);
                return new ResultSet() {
                    int mPos = -1;

                    Row row() { return found.get(mPos); }
                    public boolean moveToFirst() { mPos = 0; return !found.isEmpty(); }
                    public boolean moveToNext() { return ++mPos < found.size(); }
                    public boolean hasNext() { return mPos + 1 < found.size(); }
                    public void close() { }
                    public String getUri() { return row().uri; }
                    public long getTimestamp() { return row().modified; }
                    public long getDownloadId() { return row().id; }
                    public int getTranslatedStatus() { return row().status; }
                    public long getReason() { return row().reason; }
                    public String getDestinationFile() { return row().file.getAbsolutePath(); }
                    public long getDownloadedSize() { return row().size; }
                };
            }
        };
    }
}
