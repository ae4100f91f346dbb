/*
 * Finds a single sideloaded update package on external storage and installs it on request.
 * MountStatusChangedReceiver handles mount, unmount, boot and USB-state broadcasts on one shared
 * background thread. It makes sure the updates folder and its .nomedia marker exist, then starts
 * this service with a check or USB-state action. On every intent the service first starts or stops
 * a FileObserver on the folder according to the last sticky USB state. It then either scans for a
 * package and publishes a sticky UPDATE_STATE_CHANGED broadcast when the found flag flips, or
 * installs a package through UpdateInstallHelper, moving it to the cache partition first when
 * storage is encrypted.
 */
package com.amazon.dcp.ota;

import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.framework.BroadcastIntentFactory;
import com.amazon.dcp.framework.CacheCleaner;
import com.amazon.dcp.framework.EnvironmentWrapper;
import com.amazon.dcp.framework.FileHelpers;
import com.amazon.dcp.framework.LongRunningIntentService;
import com.amazon.dcp.framework.MediaScannerHelper;
import com.amazon.dcp.framework.MountServiceWrapper;
import com.amazon.dcp.framework.ServiceWrappingContext;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This is a multi-purpose Service. Its main purpose is to check the SD Card for updates.
 *
 * This service listens for the Mounting/Unmounting of USB Mass Storage by the platform. When this occurs (or when the
 * device is booted and the SDCard is mounted) this method checks the state of the SDCard and triggers appropriate
 * responses based on the action.
 */
public class UpdatesLookupService extends LongRunningIntentService {
    /**
     * This {@link Intent} is used to check the SD Card directory for updates.
     */
    public final static String ACTION_CHECK_FOR_UPDATES = "com.amazon.dcp.ota.action.CHECK_FOR_UPDATES";
    /**
     * Boolean extra on ACTION_CHECK_FOR_UPDATES; when it is absent, onHandleIntent treats the
     * storage as mounted.
     */
    public final static String EXTRA_CHECK_FOR_UPDATES_IS_MOUNTED = "com.amazon.dcp.ota.extra.CHECK_FOR_UPDATES_IS_MOUNTED";
    /**
     * Sticky broadcast whose last value onHandleIntent reads to decide whether the folder is
     * watched.
     */
    public static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    /**
     * Extra key on the USB state broadcast; a sticky intent without it counts as connected.
     */
    public static final String USB_CONNECTED = "connected";

    public static final String TAG = UpdatesLookupService.class.getName();

    /**
     * Static and single-threaded, so every receiver invocation in the process runs one at a time,
     * in arrival order, off the main thread.
     */
    private static final ExecutorService SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();

    private ServiceWrappingContext mContext;

    private EnvironmentWrapper mEnvironment;

    private MountServiceWrapper mMountService;

    private UpdateInstallHelper mUpdateInstallHelper;

    /**
     * Absolute path of the updates folder under external storage, set in onCreate;
     * setLookupDirectory can replace it, but the observer keeps the path it was built with.
     */
    private String mLookupDirectory;

    /**
     * matches() must cover the whole file name, so "update-2.zip" passes while "myupdate.zip" and
     * "update.zip.tmp" do not; UpdateFileObserver tests the same pattern, and the two must stay in
     * step.
     */
    private final FileFilter[] mFilters = new FileFilter[] {
            new FileFilter() {
                public boolean accept (File pathname) {
                    return pathname.getName().matches("update.*\\.(bin|zip)$");
                }
            }
    };

    /**
     * Built in onCreate but not started there; onHandleIntent turns watching on or off on every
     * intent.
     */
    private UpdateFileObserver mUpdateFileObserver = null;

    /**
     * This {@link BroadcastReceiver} listens for changes in the mount state of the SDCard/Ext Storage.
     */
    public static class MountStatusChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.i(TAG, "Received: " + intent);

            // The work runs after onReceive returns, so directory and file creation never block
            // the receiver.
            SINGLE_THREAD_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    boolean isMounted;
                    // The receiver has no service fields, so it builds its own wrapper from the
                    // broadcast context to find the external storage path.
                    EnvironmentWrapper environment = (EnvironmentWrapper) new ServiceWrappingContext(context)
                            .getSystemService("dcp_environment");

                    String externalStorageDir = environment.getExternalStorageDirectory().getAbsolutePath();

                    if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        isMounted = true;
                    } else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                        isMounted = false;
                    } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
                            intent.getAction().equals(ACTION_USB_STATE)) {
                        // Boot and USB-state intents only prepare the folder and ask the service
                        // to re-check USB state above API level 10; below that they do nothing.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                            File kindleupdates = new File(externalStorageDir, "kindleupdates");
                            // mkdir returns false both on failure and when the folder already
                            // exists; the isDirectory test keeps an existing folder from being
                            // logged as an error.
                            if (!kindleupdates.mkdir() && !kindleupdates.isDirectory()) {
                                Log.e(TAG, "Failed to create directory: " + kindleupdates.getAbsolutePath());
                            }

                            // Include an empty ".nomedia" file in this directory so that this doesn't show
                            //   up as a music folder
                            File nomedia = new File(kindleupdates, ".nomedia");
                            try {
                                // The result is ignored, since createNewFile returns false when
                                // the marker already exists; the scan lets the media store pick up
                                // the marker.
                                nomedia.createNewFile();
                                MediaScannerHelper.scanFiles(context, nomedia);
                            } catch (IOException e) {
                                Log.e(TAG, "Failed to create file in kindleupdates folder", e);
                            }

                            // CHECK_USB_STATE only refreshes the observer in onHandleIntent, which
                            // returns before any package scan.
                            context.startService(new Intent("com.amazon.dcp.ota.action.CHECK_USB_STATE").setPackage(context.getPackageName()));
                        }

                        // Returns here because the code below reads a mount path from the intent
                        // data.
                        return;
                    } else {
                        Log.w(TAG, "Unexpected intent action " + intent.getAction());
                        return;
                    }

                    Log.i(TAG, String.format("External USB Storage device %s at %s",
                            (isMounted ? "mounted" : "unmounted"), intent.getData()));

                    // Only the volume that is the primary external storage counts; mounts at any
                    // other path end in the log below.
                    String dirName = intent.getData().getPath();

                    if (dirName != null && dirName.equals(externalStorageDir)) {

                        File kindleupdates = new File(externalStorageDir,
                                "kindleupdates");

                        // An unmount always triggers a check with the flag false, which clears the
                        // found state; a mount triggers one only if the folder already exists,
                        // otherwise the folder is created and no check runs, as a freshly made
                        // folder is empty.
                        if (!isMounted || kindleupdates.exists()) {
                            Intent updatesLookupIntent = new Intent(ACTION_CHECK_FOR_UPDATES);
                            updatesLookupIntent.putExtra(EXTRA_CHECK_FOR_UPDATES_IS_MOUNTED, isMounted);
                            context.startService(updatesLookupIntent.setPackage(context.getPackageName()));
                        } else {
                            if (!kindleupdates.mkdir() && !kindleupdates.isDirectory()) {
                                Log.e(TAG, "Failed to create directory: " + kindleupdates.getAbsolutePath());
                            }

                            // Include an empty ".nomedia" file in this directory so that this doesn't show
                            //   up as a music folder
                            File nomedia = new File(kindleupdates, ".nomedia");
                            try {
                                nomedia.createNewFile();
                                MediaScannerHelper.scanFiles(context, nomedia);
                            } catch (IOException e) {
                                Log.e(TAG, "Failed to create file in kindleupdates folder", e);
                            }
                        }
                    } else {
                        Log.i(TAG, "Not a valid sideload directory");
                    }
                    

                }
            });
        }
    };

    public UpdatesLookupService() {
        super("UpdatesLookupService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = new ServiceWrappingContext(this);
        mEnvironment = (EnvironmentWrapper) mContext.getSystemService("dcp_environment");
        mMountService = (MountServiceWrapper) mContext.getSystemService("dcp_mount");
        mUpdateInstallHelper = new UpdateInstallHelper(mContext);

        // The environment wrapper must be fetched before this path can be built, and the path must
        // exist before the observer is created.
        File updateFolder = new File(mEnvironment.getExternalStorageDirectory(), "kindleupdates");
        mLookupDirectory = updateFolder.getAbsolutePath();
        mUpdateFileObserver = new UpdateFileObserver(mContext.getApplicationContext(), mLookupDirectory);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the platform to restart the service if its process is killed.
        return START_STICKY;
    };

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        // Registering a null receiver returns the last sticky USB_STATE intent without
        // subscribing; with no sticky intent, connected is false and watching stops.
        Intent usbState = mContext.registerReceiver(null, new IntentFilter(ACTION_USB_STATE));
        boolean connected = usbState != null && usbState.getBooleanExtra(USB_CONNECTED, true);
        if (connected) {
            mUpdateFileObserver.startWatching();
            Log.i(TAG, "Start Watching");
        } else {
            mUpdateFileObserver.stopWatching();
            Log.i(TAG, "Stop Watching");
        }

        // A null intent or a CHECK_USB_STATE request ends after the watch toggle.
        if (intent == null || "com.amazon.dcp.ota.action.CHECK_USB_STATE".equals(intent.getAction())) {
            return;
        }

        if (ACTION_CHECK_FOR_UPDATES.equals(intent.getAction())) {
            if (intent.getBooleanExtra(EXTRA_CHECK_FOR_UPDATES_IS_MOUNTED, true)) {
                Log.i(TAG, "Checking for updates.");

                // The scan may delete every candidate when it finds more than one, in which case
                // the found state becomes false.
                String updatePackage = prepareUpdateDirectoryAndGetUpdate(mLookupDirectory);

                fireBroadcastIfStateChanged(updatePackage != null);
            } else {
                fireBroadcastIfStateChanged(false);
            }
        } else if ("com.amazon.dcp.ota.action.DO_UPDATES".equals(intent.getAction())) {
            // Publishes "not found" before installing, then scans again afterwards, so the state
            // reflects whatever package remains, such as one kept after a low-battery or low-space
            // error.
            fireBroadcastIfStateChanged(false);
            // Optional override of the folder to install from; when absent, the lookup folder is
            // used.
            String updateDir = intent.getStringExtra("com.amazon.dcp.ota.UPDATE_DIR");
            if (updateDir == null) {
                updateDir = mLookupDirectory;
            }

            String updatePackage = prepareUpdateDirectoryAndGetUpdate(updateDir);
            doUpdate(updatePackage);

            fireBroadcastIfStateChanged(prepareUpdateDirectoryAndGetUpdate(updateDir) != null);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // VIEW installs the file named by the data URI directly, skipping the name filter and
            // the single-package rule.
            Log.i(TAG, String.format("View file: %s", intent.getData().toString()));
            String path = FileHelpers.fileFromUri(intent.getData()).getAbsolutePath();
            doUpdate(path);
        } else {
            Log.e(TAG, "Intent unrecongized: " + intent.getAction());
        }
    }

    /**
     * Package-private; replaces the helper created in onCreate.
     */
    void setUpdateInstallHelper(UpdateInstallHelper updateInstallHelper) {
        mUpdateInstallHelper = updateInstallHelper;
    }

    void setLookupDirectory(String dir) {
        mLookupDirectory = dir;
    }

    /**
     * Yields a path only when exactly one file matches: none gives null, and two or more, say
     * update1.zip and update2.bin, are all deleted and null is returned, so an ambiguous set is
     * never installed.
     */
    private String prepareUpdateDirectoryAndGetUpdate(String updateDir) {
        String updatePackage = null;
        String[] possibleUpdates = UpdatesLookup.getUpdateFiles(updateDir, mFilters);

        if (possibleUpdates == null || possibleUpdates.length == 0) {
            Log.i(TAG, "No valid packages found");
        } else if (possibleUpdates.length > 1) {
            Log.w(TAG, "Too many possible updates found. Deleting them all.");
            deleteAllUpdates(possibleUpdates);
        } else {
            updatePackage = possibleUpdates[0];
        }

        return updatePackage;
    }

    /**
     * Steps run in order: missing package, helper precondition check, optional move to cache,
     * install; any non-null UpdateError stops the sequence and goes to onUpdateError.
     */
    private void doUpdate(String updatePackage) {
        if (updatePackage == null) {
            Log.e(TAG, "No update file found. Cannot do update");
            onUpdateError(null, OTAConstants.UpdateError.NO_UPDATE_FOUND);
            return;
        }

        File updateFile = new File(updatePackage);
        OTAConstants.UpdateError result = mUpdateInstallHelper.canDoOsUpdate(updateFile);

        if (result != null) {
            onUpdateError(updateFile, result);
            return;
        }

        // On encrypted storage the package is moved into the download cache directory, and that
        // copy is what gets installed.
        if (isSDCardEncrypted()) {
            Log.i(TAG, "SDCard is Encrypted, preparing to copy update to cache partition");
            // Sends the RESET action to OTAService before the cache is cleaned and the package is
            // moved in.
            Intent killAlert = new Intent(mContext, OTAService.class);
            killAlert.setAction("com.amazon.dcp.ota.action.RESET");
            mContext.startService(killAlert);

            (new CacheCleaner()).cleanAll();

            File newDest = new File(
                mEnvironment.getDownloadCacheDirectory().getAbsolutePath(), updateFile.getName());

            Log.i(TAG, "Moving " + updateFile.getAbsolutePath() + " to "
                    + newDest.getAbsolutePath());
            // A failed move reports UNEXPECTED_UPDATE_ERROR, which is not exempt from deletion, so
            // the original package is removed.
            if (!FileHelpers.moveFile(updateFile, newDest)) {
                Log.e(TAG, "Failed to move the file to the /cache partition");
                newDest = null;
            }

            if (newDest != null) {
                updateFile = newDest;
            } else {
                onUpdateError(updateFile, OTAConstants.UpdateError.UNEXPECTED_UPDATE_ERROR);
                return;
            }
        }

        // updateFile may now point at the moved cache copy rather than the file on external
        // storage.
        result = mUpdateInstallHelper.installOsUpdate(updateFile);


        if (result != null) {
            onUpdateError(updateFile, result);
        }
    }

    private boolean isSDCardEncrypted() {
        // Starts true, so any returned state other than the one checked below counts as encrypted,
        // while reflection failures count as not encrypted.
        boolean encrypted = true;

        try {
            int encryptionState = mMountService.getEncryptionState();
            // State 1 means the storage is not encrypted
            if (encryptionState == 1) {
                encrypted = false;
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Exception when retrieving encryption state: " + e.getMessage(), e);
            encrypted = false;
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Exception when retrieving encryption state: " + e.getMessage(), e);
            encrypted = false;
        }

        return encrypted;
    }

    /**
     * For each path, deletes the file and then removes its media provider row by absolute path, so
     * the entry is dropped from media listings; the row is removed even when the file delete
     * fails.
     */
    private void deleteAllUpdates(String... updatePaths) {
        for (String filename : updatePaths) {
            File packageToFile = new File(filename);
            Log.i(TAG, "deleting update file " + packageToFile.getName());
            if (!packageToFile.delete()) {
                Log.w(TAG, "Could not delete update file " + filename);
            }
            
            try {
                ContentProviderClient media =
                        mContext.getContentResolver().acquireContentProviderClient("media");
                if (media != null) {
                    try {
                        media.delete(Uri.parse("content://media/external/file"),
                                "_data = ?", new String[] { packageToFile.getAbsolutePath() });
                    } finally {
                        // Released in finally, so the client is freed even when delete throws.
                        media.release();
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to delete file from media provider", e);
            }
        }
    }

    /**
     * Low battery and low disk space leave the package in place so it can be installed later; any
     * other error deletes it. The error broadcast is sent in every case.
     */
    private void onUpdateError(File updatePackage, OTAConstants.UpdateError errorCode) {
        if (!OTAConstants.UpdateError.BATTERY_TOO_LOW.equals(errorCode) &&
                !OTAConstants.UpdateError.INSUFFICIENT_DISK_SPACE.equals(errorCode)) {
            if (updatePackage != null) {
                deleteAllUpdates(updatePackage.getAbsolutePath());
            }
        }

        Intent updateError = BroadcastIntentFactory.createIntent("com.amazon.dcp.ota.action.UPDATE_ERROR");
        updateError.putExtra("com.amazon.dcp.ota.UPDATE_ERROR_CODE", errorCode.value());

        mContext.sendBroadcast(updateError);
    }


    /**
     * Compares with the last sticky state: with no sticky intent or no flag it always broadcasts;
     * old true and new true sends nothing, old true and new false sends false.
     */
    private void fireBroadcastIfStateChanged(boolean updateFound) {
        IntentFilter lastStatus = new IntentFilter("com.amazon.dcp.ota.action.UPDATE_STATE_CHANGED");
        Intent oldState = mContext.registerReceiver(null, lastStatus);

        boolean stateChanged = true;

        if (oldState != null &&
                oldState.hasExtra("com.amazon.ota.UPDATES_FOUND")) {
            boolean oldFound = oldState.getBooleanExtra("com.amazon.ota.UPDATES_FOUND", false);
            stateChanged = (oldFound != updateFound);
        }

        if (stateChanged) {
            Intent updateState = new Intent("com.amazon.dcp.ota.action.UPDATE_STATE_CHANGED");
            updateState.putExtra("com.amazon.ota.UPDATES_FOUND", updateFound);
            // Replaces any pending undelivered state broadcast, so receivers see only the newest
            // value.
            updateState.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
            // Sticky, so the next call here and any later receiver can read the last published
            // value.
            mContext.sendStickyBroadcast(updateState);
        }
    }

    /**
     * Watches the updates folder and feeds relevant changes back to the service as check requests.
     */
    private static class UpdateFileObserver extends FileObserver {
        private Context mContext;
        private String mMonitoredPath = null;

        public UpdateFileObserver(Context context, String path) {
            // Covers finished writes, moves in and out, deletions, and the folder itself being
            // deleted or moved.
            super(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
                    | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF);
            mContext = context;
            mMonitoredPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            Log.i(TAG, "Event: " + event);
            // When the folder itself is deleted, the watch on it is gone, so the folder and marker
            // are recreated and watching restarts on the new directory.
            if ((event & FileObserver.DELETE_SELF) > 0) {
                File kindleupdates = new File(mMonitoredPath);
                if (!kindleupdates.mkdir() && !kindleupdates.isDirectory()) {
                    Log.e(TAG, "Failed to create directory: " + kindleupdates.getAbsolutePath());
                }

                // Include an empty ".nomedia" file in this directory so that this doesn't show
                // up as a music folder
                File nomedia = new File(kindleupdates, ".nomedia");
                try {
                    nomedia.createNewFile();
                    MediaScannerHelper.scanFiles(mContext, nomedia);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to create file in kindleupdates folder", e);
                }

                // Restart the observer on the recreated directory.
                stopWatching();
                startWatching();
            } else if (path != null && path.matches("update.*\\.(bin|zip)$")) {
                Intent updatesLookupIntent = new Intent(ACTION_CHECK_FOR_UPDATES);
                mContext.startService(updatesLookupIntent.setPackage(mContext.getPackageName()));
            }
        }
    }
}
