/*
 * Watches one directory for deletes, moves and completed writes. Each event triggers a rescan on
 * one background thread for names matching the sideload pattern. No match reports the sideload
 * lost; several matches are all deleted and reported lost; exactly one ready file is wrapped as a
 * Sideload and reported found. mLocker guards the watching flag, the executor and callback
 * delivery. mSideloadFound keeps found and lost notifications alternating.
 */
package com.amazon.dcp.ota;

import android.os.FileObserver;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.FileHelpers;
import com.amazon.dcp.settings.SettingString;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SideloadFileObserver monitors a directory for OTA update files and notifies
 * its {@link ISideloadCallback} when an update file is found or lost.
 */
public class SideloadFileObserver extends FileObserver {

    private static final String TAG = SideloadFileObserver.class.getName();

    private final Object[] mLocker = new Object[0];
    private final SideloadDeleter mSideloadDeleter;
    private final SideloadFactory mSideloadFactory;
    private final SideloadFilenameFilter mSideloadFilenameFilter;
    private final FileHelpers mFileHelpers;
    /**
     * Not final because startWatching replaces it once stopWatching has shut it down.
     */
    private ExecutorService mThreadQueue;

    private boolean mIsWatching = false;
    /**
     * Starts false, so an empty first scan notifies nothing, and repeated scans with an unchanged
     * result send nothing new.
     */
    private boolean mSideloadFound = false;
    private final File mMonitorDirectory;
    private final ISideloadCallback mCallback;
    private final SideloadRegistry mSideloadRegistry;

    @Inject
    public SideloadFileObserver(
            final SideloadDeleter sideloadDeleter,
            final SideloadFactory sideloadFactory,
            final SideloadFilenameFilter sideloadFilenameFilter,
            final FileHelpers fileHelpers,
            final File monitorDirectory,
            final ISideloadCallback callback,
            final SideloadRegistry sideloadRegistry
            ) {
        // CLOSE_WRITE rather than creation means a file being copied in is scanned once writing
        // ends.
        super(monitorDirectory.getAbsolutePath(), FileObserver.DELETE | FileObserver.MOVED_FROM
                | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
        mThreadQueue = Executors.newSingleThreadExecutor();
        mSideloadDeleter = sideloadDeleter;
        mSideloadFactory = sideloadFactory;
        mSideloadFilenameFilter = sideloadFilenameFilter;
        mFileHelpers = fileHelpers;
        mMonitorDirectory = monitorDirectory;
        mCallback = callback;
        mSideloadRegistry = sideloadRegistry;
    }

    @Override
    public void startWatching() {
        synchronized (mLocker) {
            mIsWatching = true;
            // A shut-down executor rejects new tasks, so a restart after stopWatching needs a
            // fresh one.
            if (mThreadQueue.isShutdown()) {
                mThreadQueue = Executors.newSingleThreadExecutor();
            }
            // Watching begins before the initial scan, so a file arriving during that scan still
            // raises an event; onEvent ignores the event code and path and always rescans.
            super.startWatching();

            // Scan the directory once so listeners learn about an update that is already there
            onEvent(FileObserver.OPEN, mMonitorDirectory.getAbsolutePath());
        }
    }

    @Override
    public void stopWatching() {
        synchronized (mLocker) {
            mIsWatching = false;
            super.stopWatching();
            // A scan already queued may still run, but it rechecks mIsWatching under the lock and
            // does nothing.
            mThreadQueue.shutdown();
        }
    }

    @Override
    public void onEvent(final int event, final String path) {
        synchronized (mLocker) {
            // Events before startWatching or after stopWatching are dropped, so execute is never
            // called here on a shut-down executor.
            if (!mIsWatching) {
                return;
            }
            mThreadQueue.execute(new Runnable() {
                @Override
                public void run() {
                    // The directory is listed outside the lock, and the result is used only if
                    // watching is still on when the lock is retaken.
                    final File[] files = mMonitorDirectory.listFiles(mSideloadFilenameFilter);
                    synchronized (mLocker) {
                        if (mIsWatching) {
                            onEventImpl(files);
                        }
                    }
                }
            });
        }
    }

    public void onEventImpl(final File[] files) {
        // listFiles returns null when the directory cannot be read, which is treated like an empty
        // directory.
        if (files == null || files.length == 0) {
            // We need to notify any listeners that no update was found.
            notifySideloadLost();
        } else if (files.length > 1) {
            Log.i(TAG, "more than one sideload file was found; deleting all of them");

            // For example, with update-a.zip and update-b.bin both present, both are deleted and
            // the listener is told the sideload is lost.
            mSideloadDeleter.deleteSideloadFiles(files);

            notifySideloadLost();
        } else {
            final File sideloadFile = files[0]; 
            // A single file that is not yet ready sends nothing and keeps the previous state; a
            // later event triggers another scan.
            if (mFileHelpers.isFileReadyToBeUsed(sideloadFile)) {
                final Sideload sideload = mSideloadFactory.create(sideloadFile);

                notifySideloadFound(sideload);
            }
        }
    }

    private void notifySideloadFound(final Sideload sideload) {
        if (!mSideloadFound) {
            mSideloadFound = true;
            try {
                Log.i(TAG, "Found update: " + sideload.getFile().getAbsolutePath());
                mCallback.onSideloadFound(sideload);
            } catch (final RemoteException e) {
                Log.e(TAG, "Failed to notify callback that sideload was found",e);
                // The found flag stays set after a failed delivery, so another found is sent only
                // after a lost notification.
                mSideloadRegistry.unregister(mCallback);
            }
        }
    }

    private void notifySideloadLost() {
        if (mSideloadFound) {
            mSideloadFound = false;
            try {
                Log.i(TAG, "Lost update");
                mCallback.onSideloadLost();
            } catch (final RemoteException e) {
                Log.e(TAG, "Failed to notify callback that a sideload was lost", e);
                mSideloadRegistry.unregister(mCallback);
            }
        }
    }

    public static class Factory {
        private final SideloadDeleter mSideloadDeleter;
        private final SideloadFactory mSideloadFactory;
        private final SideloadFilenameFilter mSideloadFilenameFilter;
        private final FileHelpers mFileHelpers;

        @Inject
        public Factory(
                final SideloadDeleter sideloadDeleter,
                final SideloadFactory sideloadFactory,
                final SideloadFilenameFilter sideloadFilenameFilter,
                final FileHelpers fileHelpers) {
            mSideloadDeleter = sideloadDeleter;
            mSideloadFactory = sideloadFactory;
            mSideloadFilenameFilter = sideloadFilenameFilter;
            mFileHelpers = fileHelpers;
        }

        public SideloadFileObserver create(
                final File monitorDirectory,
                final ISideloadCallback callback,
                final SideloadRegistry sideloadRegistry) {
            return new SideloadFileObserver(
                    mSideloadDeleter,
                    mSideloadFactory,
                    mSideloadFilenameFilter,
                    mFileHelpers,
                    monitorDirectory,
                    callback,
                    sideloadRegistry);
        }
    }

    public static class SideloadFilenameFilter implements FilenameFilter {
        /**
         * The pattern is read from the setting once, when the filter is built; later setting
         * changes need a new filter.
         */
        private final SettingString mSideloadFilePatternString =
                new SettingString("ota.sideload.update_file_pattern",
                        "update-.*\\.(bin|zip)$");
        private final Pattern mSideloadFilePattern = Pattern.compile(
                mSideloadFilePatternString.getValue());

        @Override
        public boolean accept(final File dir, final String filename) {
            final Matcher matcher = mSideloadFilePattern.matcher(filename);
            // find rather than matches, so the name only has to contain a match: with the default
            // pattern, my-update-1.zip is accepted but update-1.zip.part is not.
            return matcher.find();
        }
    }
}
