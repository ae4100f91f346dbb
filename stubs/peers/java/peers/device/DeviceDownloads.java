// Stands in for the device's downloads provider, the store behind the platform DownloadManager and the
// "amazon_download" service (DeviceDownloadService): its rows in memory; each change of a row notifies
// content://downloads/my_downloads/<id> as the provider does, and removing a download deletes its file.
// Registered with the Robolectric host as the DownloadManager's shadow (robolectric.properties).
package peers.device;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(DownloadManager.class)
public class DeviceDownloads {
    static final String[] COLUMNS = { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
            DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_URI,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP };
    private static final Map<Long, Row> ROWS = new LinkedHashMap<Long, Row>();
    private static long sNextId = 1;

    /** One download: where from, on which networks (DownloadManager.Request.NETWORK_* flags), into which file. */
    static class Row {
        final long id;
        final String uri;
        final int networks;
        final File file;
        volatile int status = DownloadManager.STATUS_PENDING;
        int reason;
        long size;
        long total = -1;
        long modified = System.currentTimeMillis();

        Row(long id, String uri, int networks, File file) {
            this.id = id;
            this.uri = uri;
            this.networks = networks;
            this.file = file;
        }

        Object[] values() {
            return new Object[] { id, uri, status, reason, Uri.fromFile(file).toString(), size, total, modified };
        }
    }

    static synchronized void reset() {
        ROWS.clear();
        sNextId = 1;
    }

    static synchronized Row add(String uri, int networks, File folder, String name) {
        long id = sNextId++;
        String file = name != null ? name : id + "-" + Uri.parse(uri).getLastPathSegment();
        Row row = new Row(id, uri, networks, new File(folder, file));
        ROWS.put(id, row);
        return row;
    }

    /** Sets the download's state, as the provider's row, and notifies its observers. */
    static void change(Row row, int status, int reason) {
        synchronized (DeviceDownloads.class) {
            row.status = status;
            row.reason = reason;
            row.modified = System.currentTimeMillis();
        }
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(
                ContentUris.withAppendedId(Uri.parse("content://downloads/my_downloads"), row.id), null);
    }

    /** The rows with one of the ids (all for null) and one of the status flags (any for null). */
    static synchronized List<Row> find(long[] ids, Integer status) {
        List<Row> found = new ArrayList<Row>();
        for (Row row : ROWS.values()) {
            boolean idMatches = ids == null;
            for (int i = 0; ids != null && i < ids.length; i++) {
                idMatches |= ids[i] == row.id;
            }
            if (idMatches && (status == null || (status & row.status) != 0)) {
                found.add(row);
            }
        }
        return found;
    }

    static synchronized int delete(long... ids) {
        int count = 0;
        for (long id : ids) {
            Row row = ROWS.remove(id);
            if (row != null) {
                row.file.delete();
                count++;
            }
        }
        return count;
    }

    @Implementation
    protected int remove(long... ids) {
        return delete(ids);
    }

    /** The platform Query's own field (the app's Query subclass has fields of the same names). */
    private static Object field(DownloadManager.Query query, String name) {
        try {
            java.lang.reflect.Field f = DownloadManager.Query.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(query);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Row row : find((long[]) field(query, "mIds"), (Integer) field(query, "mStatusFlags"))) {
            synchronized (DeviceDownloads.class) {
                cursor.addRow(row.values());
            }
        }
        return cursor;
    }
}
