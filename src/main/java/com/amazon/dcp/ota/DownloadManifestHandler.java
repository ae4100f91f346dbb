/*
 * Downloads every update of a legacy OTA manifest through the download manager and verifies each
 * finished file before marking it Downloaded. processManifest holds a Wi-Fi lock for the whole
 * run. It fills in missing file sizes with retried content-length requests, then enqueues pending
 * updates to the system cache, or to the external Downloads directory when the cache is short and
 * the overflow setting allows it. It then loops: waitForStateChange blocks on the shared
 * IntentEvent until a content observer or broadcast signals it, and processStateChange reads each
 * download through getDownloadState and either fails, keeps waiting or verifies. A paused download
 * marks active updates DownloadPaused and surfaces as DownloadPausedException; the next
 * processManifest call sets them back to Downloading.
 */
package com.amazon.dcp.ota;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.download.DownloadContentLengthInformation;
import com.amazon.dcp.framework.CacheCleaner;
import com.amazon.dcp.framework.DownloadManagerWrapper;
import com.amazon.dcp.framework.ExponentialBackoffWaiter;
import com.amazon.dcp.framework.FileHelpers;
import com.amazon.dcp.framework.IntentEvent;
import com.amazon.dcp.framework.MountServiceWrapper;
import com.amazon.dcp.framework.OSVersionCodeHelper;
import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.framework.SynchronizationFactory;
import com.amazon.dcp.framework.WifiManagerWrapper;
import com.amazon.dcp.framework.WifiManagerWrapper.WifiLockWrapper;
import com.amazon.dcp.metrics.DeviceDetailsCollector;
import com.amazon.dcp.ota.DownloadPausedException.PauseReason;
import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingInteger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for downloading manifest.
 */
public class DownloadManifestHandler {
    
	/**
	 * Each of these names is the fully qualified class name followed directly by the suffix, with
	 * no separator. They key the IntentEvent, the backoff waiter and the sleeper used below.
	 */
	public final static String EVENT_DOWNLOAD_MANAGER_STATE_CHANGE = DownloadManifestHandler.class.getName() + "DownloadManagerStateChange";
    public final static String BACKOFF_RETRY_HEAD_REQUEST = DownloadManifestHandler.class.getName() + "RetryHeadRequest";
    public final static String SLEEPER_DOWNLOAD_MANAGER_RACE = DownloadManifestHandler.class.getName() + "DownloadManagerWorkaround";
    /**
     * Converts 10 seconds to 10000 ms. This is the pause that delay() takes before a successful
     * download is checked a second time.
     */
    public final static long DOWNLOAD_MANAGER_RACE_CONDITION_WORKAROUND_DELAY_MS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
    /**
     * Caps the content-length attempts made per update in processManifest. With the default of 5,
     * an update gets at most five requests before the download fails.
     */
    public final static SettingInteger MAX_CONTENT_LENGTH_RETRIES = new SettingInteger("com.amazon.dcp.ota.content_length.MAX_RETRIES", 5);

    // This is a feature flag to turn on/off download on cache overflow feature.
    public final static SettingBoolean SHOULD_OTA_OVERFLOW_TO_SDCARD = new SettingBoolean("should_ota_overflow_to_sdcard",
            false);

    private final static String TAG = DownloadManifestHandler.class.getName();

    /**
     * Base URI for two things: the local URI stored on each update, which is this URI with the
     * download id appended, and the observer registration in waitForStateChange.
     */
    static private final Uri DOWNLOAD_PROVIDER_URI = Uri.parse("content://downloads/my_downloads");

    /**
     * Defaults to true, which limits each new download request to Wi-Fi networks.
     */
    private static final SettingBoolean WIFI_DOWNLOAD_ONLY_SETTINGS = new SettingBoolean(
            "com.amazon.dcp.ota.download_with_wifi_only", true);

    /**
     * Wraps the injected context, and is used both to look up the named "dcp_..." system services
     * and to reach the content resolver and package manager.
     */
    private ServiceWrappingContext mContext;
    private DownloadManagerWrapper mDownloadManager;
    private MountServiceWrapper mMountService;
    private final DownloadManagerHelper mDownloadManagerHelper;

    /**
     * Shared by three places. processManifest starts and stops listening on it, waitForStateChange
     * blocks on it, and the observer's query signals it.
     */
    private final IntentEvent mStateChanged;
    /**
     * Either set through the package-private setter or created lazily by ensureInitialized on
     * first use.
     */
    private DownloadContentLengthInformation mDownloadContentLengthInformation;
    private OTAManifestImporter mManifestImporter;
    /**
     * A single worker thread shared by every observer this handler creates, so onChangeImpl
     * queries run one at a time and off the main looper.
     */
    private final Executor mThreadQueue = Executors.newSingleThreadExecutor();



    /**
     * Package-private, so a caller in the same package can supply its own instance before
     * processing. Otherwise ensureInitialized builds a default one from the context.
     */
    void setDownloadContentLengthInformation(DownloadContentLengthInformation downloadContentLengthInformation)  {
        mDownloadContentLengthInformation = downloadContentLengthInformation;
    }

    @Inject
    public DownloadManifestHandler(Context context, DownloadManagerWrapper downloadManager,
            DownloadManagerHelper downloadManagerHelper) {
        // The mount service is fetched from the wrapped context by name. It is only used later, to
        // read the encryption state when a download overflows to external storage.
        mContext = new ServiceWrappingContext(context);
        mDownloadManager = downloadManager;
        mDownloadManagerHelper = downloadManagerHelper;
        mMountService = (MountServiceWrapper) mContext.getSystemService("dcp_mount");
        // Besides explicit signals, the event is given a filter for the download manager's
        // download-complete broadcast.
        mStateChanged = new IntentEvent(mContext, EVENT_DOWNLOAD_MANAGER_STATE_CHANGE);
        mStateChanged.addIntentFilter(new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    
    /**
     * Sets the OTAManifestImporter
     * @param manifestImporter
     */
	public void setOTAManifestImporter(OTAManifestImporter manifestImporter) {
		// Must be called before importManifest, which uses this importer without a null check.
		mManifestImporter = manifestImporter;
	}

    /**
     * Ensure that members which may not have been assigned yet are initialized.
     */
    private void ensureInitialized()  {
        // Only fills the gap when no instance was injected, so a value from the setter is never
        // replaced.
        if (mDownloadContentLengthInformation == null) {
            mDownloadContentLengthInformation = new DownloadContentLengthInformation(mContext);
        }
    }
    /**
     * Import an ota manifest
     * 
     * @param manifestIdentifier
     * @param manifest
     * @throws OTAException
     */
    public void importManifest(String manifestIdentifier, String manifest)
            throws OTAException {
        // Initialization runs first even though only the importer is used here, keeping the
        // content-length helper ready for later processing.
        ensureInitialized();
        mManifestImporter.importOTAManifest(manifestIdentifier, manifest);
    }

    /**
     * Download the entire update manifest
     * 
     * @throws InterruptedException
     * @throws OTAException
     * @throws DownloadPausedException
     */
    public void processManifest(LegacyUpdateManifest manifest)
            throws InterruptedException,
            OTAException, DownloadPausedException {
        // Makes sure the content-length helper exists before any update's size is requested below.
        ensureInitialized();
        // get a wifi lock so that when we do head request that we get the content length.
        WifiLockWrapper wLock = ((WifiManagerWrapper) mContext.getSystemService("dcp_wifi"))
                .createWifiLock(WifiManager.WIFI_MODE_FULL,
                String.format("OTA update %s", manifest.getIdentifier()));
        // Acquired before any network work and released in the outer finally, whether the method
        // returns or throws.
        wLock.acquire();

        try {
            // A manifest with no update in Pending, Downloading or DownloadPaused does nothing
            // here: no downloads, no metrics, no failure report.
            if (manifest.isAnyUpdateInStates(UpdateState.Pending, UpdateState.Downloading, UpdateState.DownloadPaused)) {
                // Before starting the downloads - ensure we know the content lengths.
                for (LegacyUpdate update : manifest.getUpdates()) {
                    // Only updates with no known size are requested. A size already set, for
                    // example on a resumed call, is kept.
                    if (update.getFileSize() <= 0) {
                        // rely on the exponential backoff waiter to wait between attempts 
                        // exponentially starts with a minute delay and peaks at 5 minutes
                        ExponentialBackoffWaiter waiter = new ExponentialBackoffWaiter(mContext, 
                                BACKOFF_RETRY_HEAD_REQUEST,
                                TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES),
                                TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
                        long fileSize = 0;
                        // Each failed attempt waits on the backoff waiter before the next one,
                        // including after the last attempt. With the default of 5, a URI that
                        // never reports a size costs five requests and five waits, then fails.
                        for (int count = 0; count < MAX_CONTENT_LENGTH_RETRIES.getValue(); count++) {
                            Log.v(TAG, "Attempting HEAD Request to get Content-Length");
                            fileSize = mDownloadContentLengthInformation.getContentLength(update.getRemoteURI());
                            if (fileSize > 0) {
                                break;
                            }
                            waiter.waitForNextInterval();
                        }
                        // A size that is still zero or negative after all attempts stops the whole
                        // manifest, before any download is enqueued.
                        if (fileSize <= 0) {
                            throw new OTAException(OTAFailure.DownloadFailedToGetLength);
                        }
                        update.setFileSize(fileSize);
                    }
                }

                // Wrap the download process in the event notifier so we can be
                // notified of download failures
                mStateChanged.startListening();
                // The listener is removed in finally, so an OTAException, DownloadPausedException
                // or interruption from the loop never leaves it registered.
                try {
                    // Process the current state of any downloads already in progress.
                    processStateChange(manifest);

                    // Download each of the updates
                    while (!manifest.allDownloadsCompletedSuccessfully()) {
                        // Each pass enqueues the updates that are still Pending and moves paused
                        // ones back to Downloading. It then blocks until some download changes and
                        // rechecks every active download.
                        for (LegacyUpdate update : manifest.getUpdates()) {
                            if (UpdateState.Pending.equals(update.getState())) {
                                Uri uri = update.getRemoteURI();
                                Log.i(TAG, "Trying to start the download " + uri.toString());
                                
                                // Generate a download request
                                IAmazonDownloadManager.ARequest request = mDownloadManager.createRequest(uri);
                                // The title is "<package> version <versionName>", and the
                                // description names the parent manifest's identifier.
                                request.setTitle(String.format("%s version %s",
                                        update.getPackageName(),
                                        update.getPackageVersionName()));
                                request.setDescription(String.format("From manifest %s.",
                                        update.getParent().getIdentifier()));

                                // When the setting is off, no network restriction is set and the
                                // request keeps the download manager's default.
                                if (WIFI_DOWNLOAD_ONLY_SETTINGS.getValue()) {
                                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                                }

                                // Try to change the location to the system cache partition.
                                String destinationPath = "/cache";
                                // Cache is the default target. The destinationPath string only
                                // feeds the log line after enqueue.
                                request.setDestinationToSystemCache();

                                // Verify there is enough space left in the cache
                                if (update.getFileSize() > DeviceDetailsCollector
                                        .getAvailableCacheMemorySizeInBytes()) {
                                    Log.i(TAG,
                                            "Not enough space available in the cache, cleaning subdirectories");
                                    Log.i(TAG, "Cache Space: "
                                            + DeviceDetailsCollector
                                                    .getAvailableCacheMemorySizeInBytes());
                                    Log.i(TAG, "Update Size: " + update.getFileSize());
                                    new CacheCleaner().cleanAll();
                                    Log.i(TAG, "Cache Space After Clean: "
                                            + DeviceDetailsCollector
                                                    .getAvailableCacheMemorySizeInBytes());
                                    if (update.getFileSize() > DeviceDetailsCollector.getAvailableCacheMemorySizeInBytes()) {
                                        // With the overflow setting at its default of false, a
                                        // cache that is still too small ends the manifest with an
                                        // insufficient-space failure.
                                        if (!SHOULD_OTA_OVERFLOW_TO_SDCARD.getValue()) {   
                                            throw new OTAException(OTAFailure.DownloadInsufficientSpace);
                                        }

                                        // Either reflection failure while reading the state is
                                        // reported as a failure to check the SD card encryption
                                        // state, with the cause attached.
                                        int encryptionState = 0;
                                        try {
                                            encryptionState = mMountService.getEncryptionState();
                                        } catch (IllegalAccessException e) {
                                            throw new OTAException(
                                                    OTAFailure.DownloadFailedToCheckSDCardEncryptionState,
                                                    e);
                                        } catch (InvocationTargetException e) {
                                            throw new OTAException(
                                                    OTAFailure.DownloadFailedToCheckSDCardEncryptionState,
                                                    e);
                                        }

                                        // Only a state of exactly 1 lets the request move to the
                                        // external public Downloads directory, named by
                                        // FileHelpers.fileNameFromUri. Any other value refuses the
                                        // download for now.
                                        if (encryptionState == 1) {
                                            // Move the download to the sdcard instead
                                            Log.e(TAG,
                                                    "Cache partition is too small, using the sdcard partition instead");
                                            Log.e(TAG, "Cache Total Space: "
                                                    + DeviceDetailsCollector
                                                            .getTotalCacheMemorySizeInBytes());
                                            Log.e(TAG, "Cache Available Space: "
                                                    + DeviceDetailsCollector
                                                            .getAvailableCacheMemorySizeInBytes());
                                            Log.e(TAG, "Update Size: " + update.getFileSize());
                                            request.setDestinationInExternalPublicDir(
                                                    Environment.DIRECTORY_DOWNLOADS,
                                                    FileHelpers.fileNameFromUri(update
                                                            .getRemoteURI()));
                                            destinationPath = "/mnt/sdcard";
                                        } else {
                                            // Don't attempt the download at this time
                                            throw new OTAException(
                                                    OTAFailure.DownloadFailedToSetDestinationToSDCardDueToEncryption);
                                        }
                                    }
                                }

                                // Enqueue the download and associate the download id with the
                                // update.
                                long downloadId = mDownloadManager.enqueue(request);
                                // A negative id means the enqueue did not produce a download. The
                                // failure carries the package name.
                                if (downloadId < 0) {
                                    throw new OTAException(OTAFailure.DownloadCouldNotStart,
                                            update.getPackageName());
                                }
                                Log.i(TAG, String.format("Started download %d: %s -> %s",
                                        downloadId, uri.toString(), destinationPath));
                                update.setLocalURI(ContentUris.withAppendedId(DOWNLOAD_PROVIDER_URI, downloadId));

                                // Update the state
                                update.changeState(UpdateState.Downloading);
                            } else if (UpdateState.DownloadPaused.equals(update.getState())) {
                                // Only the stored state changes here. The download manager entry
                                // from the earlier enqueue is reused, and no new request is made.
                                update.changeState(UpdateState.Downloading);
                            }
                        }

                        Log.i(TAG, String.format("Started all downloads for manifest: %s",
                                manifest.getIdentifier()));

                        // Blocks until the event is signalled, then rechecks every active
                        // download. A pause ends this loop with DownloadPausedException instead.
                        waitForStateChange(manifest);
                        processStateChange(manifest);
                    }
                } finally {
                    mStateChanged.stopListening();
                }

                Log.i(TAG, String.format("All downloads completed successfully for manifest: %s",
                        manifest.getIdentifier()));
                // Reached only after every download finished and passed verification. The download
                // timer is stopped as a success.
                OTAMetrics.reportDownloadComplete(manifest);
                String metricManifestId = manifest.getIdentifier();
                OTAMetrics.reportOTAStopTimerForSuccess(metricManifestId, "DownloadTimer");

                // Report the start of the time from download to install for each app.
                for (LegacyUpdate update : manifest.getUpdates()) {
                    // Only App updates get an install-start timing record. OS updates and any
                    // other type are skipped.
                    if (update.getUpdateType() == UpdateType.App) {
                        OTAMetrics.reportAppDownloadedToInstallingStartTime(
                                manifest.getIdentifier(), update.getPackageName());
                    }
                }
            }
        } catch (OTAException e) {
            // Only an OTAException stops the download timer as a failure before it is rethrown. A
            // pause or an interruption propagates without this metric.
            String manifestId = manifest.getIdentifier(); 
            OTAMetrics.reportOTAStopTimerForFailure(manifestId, "DownloadTimer");
            throw e;
        } finally {
            // Always runs, so the lock taken before the try is never held past this call.
            wLock.release();
        }
    }

    /**
     * Lets the anonymous observer built in waitForStateChange report, after the wait, whether a
     * download was found paused and with which exception.
     */
    abstract private class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        abstract public boolean isDownloadPaused();

        abstract public DownloadPausedException getDownloadPausedException();
    }

    /**
     * Wait until one of the state changes is updated. This is based of the
     * {@link ContentObserver} from the {@link DownloadManager}.
     * 
     * @param manifest
     *            The manifest whose downloads are monitored.
     */
    void waitForStateChange(LegacyUpdateManifest manifest) throws InterruptedException, DownloadPausedException {
        // Registers a content observer on the downloads provider, forces one immediate check, and
        // blocks on the shared event. After unregistering, any pause seen by the observer becomes
        // an exception for the caller.
        ContentResolver resolver = mContext.getContentResolver();

        // Create a ContentObserver to trigger the stateChanged event
        DownloadObserver observer = new DownloadObserver(new Handler(Looper.getMainLooper())) {
            // Stays null until onChangeImpl finds a paused download with a recognized reason. It
            // is read on the waiting thread once the wait ends.
            private DownloadPausedException mException =  null;

            @Override
            public void onChange(boolean selfChange) {
                // Change callbacks arrive on the main looper. The query is handed to the single
                // worker thread so each one runs in order there.
                mThreadQueue.execute(new Runnable() {
                    public void run() {
                        onChangeImpl();
                    }
                });
            }

            public void onChangeImpl() {
                IAmazonDownloadManager.IQuery query = mDownloadManager.createQuery();
                // Looks only at this manifest's downloads that the download manager currently
                // reports as paused.
                query.setFilterById(manifest.getDownloadIDs());
                query.setFilterByStatus(DownloadManager.STATUS_PAUSED);

                IAmazonDownloadManager.ResultSet cursor = query.runQuery();
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            // Inside this switch, break only leaves the switch and falls through
                            // to the signal, while continue moves on to the next row. So a paused
                            // row with any other reason is ignored and never wakes the waiter.
                            int reason = (int) cursor.getReason();
                            
                            switch (reason) {
                                case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                    mException = new DownloadPausedException(PauseReason.WaitingForNetwork);
                                    break;
                                case DownloadManager.PAUSED_UNKNOWN:
                                    mException = new DownloadPausedException(PauseReason.Unknown);
                                    break;
                                default:
                                    continue;
                            }

                            // Raise the stateChanged event.
                            mStateChanged.signalEvent();
                            // Stops after the first row with a recognized reason. The exception
                            // recorded is for that row alone, even if more downloads are paused.
                            break;
                        }
                    } finally {
                        // The result set is closed on every path, including when the loop ends
                        // early.
                        cursor.close();
                    }
                }
            }

            /**
             * Have any of the downloads have been paused
             * 
             * @return true if a download was paused
             */
            public boolean isDownloadPaused() {
                // A true result makes waitForStateChange mark active updates paused and throw the
                // stored exception.
                return null != mException;
            }

            public DownloadPausedException getDownloadPausedException() {
                return mException;
            }
        };

        // Setup the observer for the download manager and wait for the 
        // state change.
        resolver.registerContentObserver(DOWNLOAD_PROVIDER_URI, true, observer);
        try {
            // Refresh the state of the downloads
            observer.onChange(true);

            // Wait for the stateChanged event
            mStateChanged.waitEvent();
        } finally {
            // Unregistered in finally so the observer never outlives the wait, even if waitEvent
            // is interrupted.
            resolver.unregisterContentObserver(observer);
        }
 
        // Checked only after the wait has ended and the observer is gone. Active updates are
        // marked paused before the exception goes up.
        if (observer.isDownloadPaused()) {
            markAllActiveDownloadsAsPaused(manifest);
            throw observer.getDownloadPausedException();
        }
    }

    private void markAllActiveDownloadsAsPaused(LegacyUpdateManifest manifest) {
        // Only Downloading updates become DownloadPaused. Pending, Downloaded and other states
        // stay as they are.
        for (LegacyUpdate update: manifest.getUpdates()) {
            if (UpdateState.Downloading.equals(update.getState())) {
                update.changeState(UpdateState.DownloadPaused);
            }
        }
    }

    /**
     * When the state changes, check the state of the downloads. If there is a
     * failure, then there will be an exception thrown with OTAException. If the
     * download completed successfully and was verified, the update is marked
     * as downloaded.
     * 
     * @param manifest
     *            The manifest to check.
     */
    private void processStateChange(LegacyUpdateManifest manifest) throws OTAException, InterruptedException {
        // Walks every Downloading or DownloadPaused update. A failure throws at once, success is
        // verified and marked Downloaded, and anything else is logged as progress.
        Log.i(TAG, String.format("Checking manifest: %s", manifest.getIdentifier()));
        for (LegacyUpdate update: manifest.getUpdates()) {
            if (update.isInStates(UpdateState.Downloading, UpdateState.DownloadPaused)) {
                // Get the state of the download
                DownloadState state = getDownloadState(update);
                
                // A null state means the update has no local URI yet, so there is no download to
                // check.
                if (state != null) {
                    String remoteUri = update.getRemoteURI().toString();
                    String localUri = update.getLocalURI().toString();
                    // Looked up before the status is known. It is used only in the completion log
                    // line.
                    File localFile = mDownloadManagerHelper.getFileFromId(update.getDownloadID());
                    if (state.status == DownloadManager.STATUS_FAILED) {
                        // Map the failure reason to an OTA failure
                        OTAFailure failure = OTAFailureTranslator.getOTAFailureFromReason(state.reason);

                        // Include the raw reason for failures that don't identify it themselves.
                        String message = null;
                        if (OTAFailure.DownloadHTTPClientError4xx.equals(failure)
                                || OTAFailure.DownloadHTTPServerError5xx.equals(failure)
                                || OTAFailure.DownloadUnknownError.equals(failure)) {
                            message = "Reason" + state.reason;
                        }
                        throw new OTAException(failure, message);
                    } else if (state.status == DownloadManager.STATUS_SUCCESSFUL) {
                        // Work around a race condition in the DownloadManager state management which is
                        // required to avoid the running of a possibly malformed download.
                        Log.i(TAG, String.format("Checking for DownloadManager race condition on manifest: %s", update.getParent().getIdentifier()));
                        // Waits ten seconds and queries again. A download whose status is no
                        // longer successful on the second read fails as a race condition instead
                        // of being verified.
                        delay();

                        // Re-query the download manager.
                        state = getDownloadState(update);

                        // If we have changed to another state, then consider it a race condition mismatch.
                        if (state.status != DownloadManager.STATUS_SUCCESSFUL) {
                            throw new OTAException(OTAFailure.DownloadManagerRaceCondition);
                        }

                        // The file is looked up again after the second query. Verification reads
                        // this file, not the one fetched before the delay.
                        File localFile2 = mDownloadManagerHelper.getFileFromId(update.getDownloadID());

                        if (localFile2 == null) {
                            throw new OTAException(OTAFailure.DownloadMalformedLocalURI);
                        }

                        // OS updates are signature-checked unless marked force-install, and then
                        // have their embedded version code compared with the manifest.
                        if (UpdateType.OS.equals(update.getUpdateType())) {
                            RecoverySystemWrapper recoverySystem = (RecoverySystemWrapper)mContext.getSystemService("dcp_recovery_system");
                            try {
                                File updateFile = localFile2;
                                
                                // Check if the signature is correct. This prevents people from installing
                                // updates from third parties.
                                if (!update.shouldForceInstall()) {
                                    Log.i(TAG, String.format("Verifying OS update at %s", updateFile.getAbsolutePath()));
                                    recoverySystem.verifyPackage(updateFile, null, null);
                                }
                                
                                // Check if the OS version matches the one reported via manifest.
                                boolean isOSVersionVerified = true;
                                OSVersionCodeHelper helper = (OSVersionCodeHelper) mContext.getSystemService("dcp_os_version_code_helper");
                                long osVersionCodeFromUpdateFile = helper.getOSVersionCode(updateFile);

                                // Just report the issue if no OS version info from update file.
                                if (-1L == osVersionCodeFromUpdateFile) {
                                    OTAMetrics.reportsNoOSVersionFromUpdateFile(update.getParent().getIdentifier());
                                } else if (update.getPackageVersionCode() != osVersionCodeFromUpdateFile) {
                                    Log.e(TAG, String.format("The OS version from install manifest is %d, but %d from update file.",
                                                             update.getPackageVersionCode(),
                                                             osVersionCodeFromUpdateFile));
                                    isOSVersionVerified = false;
                                }

                                if (!isOSVersionVerified) {
                                    throw new OTAException(OTAFailure.DownloadOSVersionVerificationFailure);
                                }
                            } catch (IOException e) {
                                // A read error during verification fails the download as an OS
                                // verification failure, with the cause attached.
                                throw new OTAException(OTAFailure.DownloadOSVerificationFailure, e);
                            } catch (GeneralSecurityException e) {
                                // An interrupted verification is reported as an interruption
                                if("verification was interrupted".equals(e.getMessage())){
                                    // Only an exception whose message matches this exact text
                                    // becomes an InterruptedException. Every other security
                                    // failure is reported as a verification failure.
                                    throw new InterruptedException();
                                }else{
                                   throw new OTAException(OTAFailure.DownloadOSVerificationFailure, e); 
                                }
                            }
                        } else if (UpdateType.App.equals(update.getUpdateType())) {
                            // App updates must parse as a package whose name and version code both
                            // match the manifest entry. Each mismatch has its own failure. Other
                            // update types pass with no file checks.
                            String archive = localFile2.getAbsolutePath();
                            PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(archive, 0);

                            if (null == packageInfo) {
                                throw new OTAException(OTAFailure.DownloadAppPackageParseFailure);
                            }

                            if (!update.getPackageName().equals(packageInfo.packageName)) {
                                throw new OTAException(OTAFailure.DownloadAppPackageNameVerificationFailure);
                            }

                            if (update.getPackageVersionCode() != packageInfo.versionCode) {
                                throw new OTAException(OTAFailure.DownloadAppVersionVerificationFailure);
                            }
                        }

                        Log.i(TAG, String.format("Completed download: %s -> %s (%s)", remoteUri, localUri, localFile.getAbsolutePath()));
                        // Set only after the second status read and the type-specific checks all
                        // pass.
                        update.changeState(UpdateState.Downloaded);
                    } else {
                        // still in progress
                        long fileSize = update.getFileSize();
                        // The size was filled in before downloads began. For example, 25,000,000
                        // of 100,000,000 bytes gives 25.0.
                        float percent = ((float)state.bytesDownloaded * 100f) / (float)fileSize;

                        Log.i(TAG, String.format("Still downloading: %s (%d/%d bytes - %f%%)", remoteUri, state.bytesDownloaded, fileSize, percent));
                    }
                }
            }
        }
    }

    /**
     * Get the state of an update.
     * 
     * @param update
     * @return the download state, or null if the update has no download id
     */
    private DownloadState getDownloadState(LegacyUpdate update) throws OTAException  {
        // Query the download manager to determine the current state
        long downloadId = -1;
        // The download id is taken from the local URI set at enqueue time. An update with no local
        // URI keeps -1 and gets no state.
        Uri localUri = update.getLocalURI();
        if(localUri == null){
        	downloadId = -1;
        }else{
            // Parses the last path segment, so ".../my_downloads/42" gives id 42.
            downloadId = Long.parseLong(localUri.getLastPathSegment());
        }

        // Process the state of one download
        DownloadState state;
        if (downloadId < 0) {
            state = null;
        } else {
            IAmazonDownloadManager.ResultSet cursor = mDownloadManager.createQuery()
                    .setFilterById(new long[] { downloadId }).runQuery();
            // Both a missing result set and an empty one mean the download manager no longer knows
            // this id, and both fail the same way.
            if (cursor == null) {
                throw new OTAException(OTAFailure.DownloadItemsMissing);
            }

            try {
                if (!cursor.moveToFirst()) {
                    throw new OTAException(OTAFailure.DownloadItemsMissing);
                }
                // Captures one row: the destination file, the translated status, the reason
                // narrowed to int, and the bytes downloaded so far.
                state = new DownloadState(
                        cursor.getDestinationFile(),
                        cursor.getTranslatedStatus(),
                        (int) cursor.getReason(),
                        cursor.getDownloadedSize());
            } finally {
                // Closed in finally, so the result set is released even when the empty-row check
                // throws.
                cursor.close();
            }
        }
        
        return state;
    }

    /**
     * Internal data structure to hold the download state.
     */
    private static class DownloadState {
        public final String reportedLocalUri;
        /**
         * Compared with the download manager's STATUS_FAILED and STATUS_SUCCESSFUL in
         * processStateChange; any other value counts as still in progress.
         */
        public final int status;
        public final int reason;
		/**
		 * Drives the progress percentage logged while a download is still running.
		 */
		public final long bytesDownloaded;

        public DownloadState(String reportedLocalUri, int status, int reason, long bytesDownloaded) {
            this.reportedLocalUri = reportedLocalUri;
            this.status = status;
            this.reason = reason;
            this.bytesDownloaded = bytesDownloaded; 
        }
    }

    /**
     * Waits for a fixed period before the state of a successful download is checked again.
     * @throws InterruptedException, if interrupted during delay 
     */
    void delay() throws InterruptedException {
        // The sleeper comes from the synchronization factory service under the race-workaround
        // name and sleeps for 10000 ms.
        SynchronizationFactory factory = (SynchronizationFactory) mContext.getSystemService("dcp_synchronization_factory");
        factory.newSleeper(SLEEPER_DOWNLOAD_MANAGER_RACE).sleep(DOWNLOAD_MANAGER_RACE_CONDITION_WORKAROUND_DELAY_MS, 
                                                                TimeUnit.MILLISECONDS); 
    }
}
