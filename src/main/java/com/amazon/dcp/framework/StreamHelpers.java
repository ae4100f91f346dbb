/*
 * Each close and flush helper ignores null and catches an IOException, logging it as a warning
 * instead of throwing, so they can run in finally blocks without hiding an earlier error. The
 * typed close methods all funnel into one private close(Closeable).
 */
package com.amazon.dcp.framework;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Closes and flushes quietly: null is ignored and an IOException is only logged.
 */
public final class StreamHelpers {
    private static final String TAG = StreamHelpers.class.getName();

    private StreamHelpers() {
    }

    public static void closeStream(InputStream stream) {
        close(stream);
    }

    public static void closeStream(OutputStream stream) {
        close(stream);
    }

    public static void closeReader(Reader reader) {
        close(reader);
    }

    public static void closeParcelFileDescriptor(ParcelFileDescriptor fd) {
        close(fd);
    }

    public static void flushWriter(Writer writer) {
        if (writer == null) {
            return;
        }
        try {
            writer.flush();
        } catch (IOException e) {
            Log.w(TAG, "Flush failed", e);
        }
    }

    /**
     * InputStream, OutputStream, Reader and ParcelFileDescriptor all implement Closeable, which
     * lets this one body serve every public close method.
     */
    private static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, "Close failed", e);
        }
    }
}
