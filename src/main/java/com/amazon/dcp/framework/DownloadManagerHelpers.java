package com.amazon.dcp.framework;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

public final class DownloadManagerHelpers {
    static final String COLUMN_DATA = "_data";

    private DownloadManagerHelpers() {
    }

    /**
     * The file URI of a download-provider content URI (its _data column); other URIs are returned
     * as they are.
     * @return the file URI, or null if the provider knows no file for it
     */
    public static Uri contentToFileUri(Context context, Uri uri) {
        if (!"content".equals(uri.getScheme())) {
            return uri;
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[] {COLUMN_DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            return Uri.fromFile(new File(cursor.getString(0)));
        } finally {
            cursor.close();
        }
    }
}
