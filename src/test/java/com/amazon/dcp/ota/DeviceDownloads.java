package com.amazon.dcp.ota;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the device's download service behind the platform DownloadManager: rows kept in memory. */
@Implements(DownloadManager.class)
public class DeviceDownloads {
    static final String[] COLUMNS = { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
            DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_URI,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES };
    static final Map<Long, Object[]> ROWS = new LinkedHashMap<Long, Object[]>();
    private static long sNextId = 1;

    @Resetter
    public static void reset() {
        ROWS.clear();
        sNextId = 1;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = sNextId++;
        Object uri = ReflectionHelpers.getField(request, "mUri");
        ROWS.put(id, new Object[] { id, String.valueOf(uri), DownloadManager.STATUS_PENDING, 0, null, 0L, 0L });
        return id;
    }

    @Implementation
    protected int remove(long... ids) {
        int count = 0;
        for (long id : ids) {
            count += ROWS.remove(id) == null ? 0 : 1;
        }
        return count;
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
        long[] ids = (long[]) field(query, "mIds");
        Integer status = (Integer) field(query, "mStatusFlags");
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : ROWS.values()) {
            boolean idMatches = ids == null;
            for (int i = 0; ids != null && i < ids.length; i++) {
                idMatches |= ids[i] == (Long) row[0];
            }
            if (idMatches && (status == null || (status & (Integer) row[2]) != 0)) {
                cursor.addRow(row);
            }
        }
        return cursor;
    }
}
