package com.amazon.dcp.framework;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File system helpers. Static, and also usable through an injected instance.
 */
public class FileHelpers {
    private static final String TAG = FileHelpers.class.getName();

    public FileHelpers() {
    }

    /**
     * Deletes a file, or a directory with everything in it. Keeps going after a failure.
     * @return true if everything was deleted (or nothing existed)
     */
    public static boolean recursiveDelete(File file) {
        boolean success = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                success &= recursiveDelete(child);
            }
        }
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "Could not delete " + file);
            success = false;
        }
        return success;
    }

    /** The XML file behind the shared preferences of that name. */
    public static File getSharedPrefsFile(Context context, String name) {
        return new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), name + ".xml");
    }

    /** The file a file:// (or plain path) URI names. */
    public static File fileFromUri(Uri uri) {
        return new File(uri.getPath());
    }

    /** The last path segment of the URI, i.e. its file name. */
    public static String fileNameFromUri(Uri uri) {
        return uri.getLastPathSegment();
    }

    /** True for an existing, readable, non-empty plain file. */
    public static boolean isFileReadyToBeUsed(File file) {
        return file.isFile() && file.canRead() && file.length() > 0;
    }

    /**
     * Moves a file, copying it across file systems when a rename is not possible.
     * @return true if the file now lives at the destination
     */
    public static boolean moveFile(File from, File to) {
        if (from.renameTo(to)) {
            return true;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            copy(in, out);
        } catch (IOException e) {
            Log.e(TAG, "Could not move " + from + " to " + to, e);
            StreamHelpers.closeStream(out);
            to.delete();
            return false;
        } finally {
            StreamHelpers.closeStream(in);
            StreamHelpers.closeStream(out);
        }
        if (!from.delete()) {
            Log.w(TAG, "Copied but could not delete " + from);
        }
        return true;
    }

    /** The whole file as UTF-8 text. */
    public static String readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } finally {
            StreamHelpers.closeStream(in);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
