/*
 * Runs one message-processing pass at a time for PROCESS_MESSAGES_ACTION intents. onHandleIntent
 * takes a wake lock and a wifi lock and waits for connectivity. processMessages then builds an
 * engine whose completion Runnable releases the locks, broadcasts SERVICE_FINISHED_ACTION with the
 * request id, and either replays one cached intent or stops the service. The engine, builder,
 * request id and cached intent are shared between the intent thread and that Runnable and are
 * touched under mLocker. A non-null mEngine marks a run in progress.
 */
package com.amazon.dcp.messaging;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.DraroRa.Messaging.ProcessMessagesEngine;
import com.DraroRa.Todo.PullReason;
import com.amazon.dcp.framework.BroadcastIntentFactory;
import com.amazon.dcp.framework.ConnectivityEnforcer;
import com.amazon.dcp.framework.EnumHelpers;
import com.amazon.dcp.framework.LongRunningIntentService;
import com.amazon.dcp.framework.PowerManagerWrapper;
import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.framework.WifiManagerWrapper;
import com.amazon.dcp.settings.SettingLong;

import java.util.concurrent.TimeUnit;

/**
 * Handles the processing and downloading of Messages when the engine is available.
 * Call with startService(new Intent(MessagingService.PROCESS_MESSAGES_ACTION))
 *
 * Broadcasts SERVICE_FINISHED_ACTION after processing is complete. Check intent.getExtras().getString(KEY_REQUEST_ID)
 *                for the String passed as the 'requestID' parameter.
 *
 * A request received while messages are being processed is cached and processed once the current run finishes.
 *
 */

public class MessagingService extends LongRunningIntentService
{
    static final String TAG = MessagingService.class.getName();

    public static final String PROCESS_MESSAGES_ACTION = "com.amazon.dcp.messaging.action.PROCESS_SERVER_MESSAGES";
    public static final String SERVICE_FINISHED_ACTION = "com.amazon.dcp.messaging.action.FINISHED";
    public static final String MESSAGING_BROADCAST_PERMISSION = "com.amazon.dcp.messaging.permission.SERVICE_BROADCASTS";
    public static final String KEY_REQUEST_ID = "KEY_REQUEST_ID";
    public static final String EXTRA_PROCESS_MESSAGES_PULL_REASON = "com.amazon.dcp.messaging.PULL_REASON";

    /**
     * Five minutes converted to seconds, giving 300.
     */
    public static final long DEFAULT_KEEP_CONNECTION_TIMEOUT_SECONDS = TimeUnit.SECONDS.convert(5, TimeUnit.MINUTES);
    /**
     * Connectivity wait in seconds, defaulting to 120. getValue is called each time onHandleIntent
     * starts a new run.
     */
    private static final SettingLong WAIT_FOR_CONNECTIVITY_TIMEOUT = new
        SettingLong("com.amazon.dcp.messaging.WAIT_FOR_CONNECTIVITY_TIMEOUT", TimeUnit.SECONDS.convert(2, TimeUnit.MINUTES));

    /**
     * A zero-length array used only as a monitor. It guards mEngine, mEngineBuilder, mRequestId
     * and mCachedIntent between onHandleIntent and the engine's completion Runnable.
     */
    final Object[] mLocker = new Object[0];
    /**
     * Request id of the current run, copied into the finished broadcast.
     */
    String mRequestId;
    private PowerManagerWrapper.WakeLockWrapper mWakeLock;
    private WifiManagerWrapper.WifiLockWrapper mWifiLock;
    /**
     * Non-null while a run is in progress. onHandleIntent uses it to choose between starting a run
     * and caching the intent.
     */
    ProcessMessagesEngine mEngine;
    /**
     * Holds only the latest intent that arrived during a run. A later one overwrites an earlier
     * one, so at most one follow-up run is queued.
     */
    Intent mCachedIntent = null;
    ProcessMessageEngineBuilder mEngineBuilder;

    public MessagingService()
    {
        super("MessagingService");
    }

    /**
     * Maps the string extra to a PullReason. Any result equal to PullReasonInvalid, including the
     * supplied fallback, is replaced by PullReasonScheduled, so the caller never sees
     * PullReasonInvalid.
     */
    public static PullReason pullReasonFromIntent(final Intent startingIntent)
    {
        final String intentPullReason = startingIntent
                .getStringExtra(EXTRA_PROCESS_MESSAGES_PULL_REASON);

        PullReason parsedPullReason = EnumHelpers.parseEnum(PullReason.class,
                intentPullReason, PullReason.PullReasonInvalid);

        if (parsedPullReason == PullReason.PullReasonInvalid) {
            Log.w(TAG,
                    "No or invalid pull reason specified, defaulting to PullReasonScheduled");
            parsedPullReason = PullReason.PullReasonScheduled;
        }
        return parsedPullReason;
    }

    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        String action = workIntent.getAction();
        // Other actions are logged and dropped before any lock or field is touched.
        if (!PROCESS_MESSAGES_ACTION.equals(action))
        {
            Log.w(TAG, "Messaging Service cannot process intent action " + action);
            return;
        }

        try
        {
            // if messages are already being processed, cache the intent for later processing
            // otherwise, grab wake lock, wait for wifi and process the messages
            synchronized (mLocker)
            {
                if (mEngine == null)
                {

                    Log.d(TAG, "Waiting for wifi Connection!");

                    // This service needs a special context to access wake and wifi locks
                    final ServiceWrappingContext context = new ServiceWrappingContext(this);
                    // The casts depend on ServiceWrappingContext answering these service names
                    // with wrapper objects.
                    final PowerManagerWrapper powerManager = ((PowerManagerWrapper) context
                            .getSystemService("dcp_power"));
                    final WifiManagerWrapper wifiManager = ((WifiManagerWrapper) context
                            .getSystemService("dcp_wifi"));

                    mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);

                    // Both locks are taken before the connectivity wait, so the device stays awake
                    // with wifi up for the whole wait.
                    mWakeLock.acquire();
                    mWifiLock.acquire();

                    ConnectivityEnforcer.Builder builder = new ConnectivityEnforcer.Builder();
                    builder.setWaitForConnectivityTimeout(
                            WAIT_FOR_CONNECTIVITY_TIMEOUT.getValue(),
                            TimeUnit.SECONDS);
                    builder.setContext(this);

                    final ConnectivityEnforcer enforcer = builder.build();

                    // If connected to wifi, process the messages; the locks stay held until the engine finishes
                    if (enforcer.waitForConnectivity())
                    {
                        // Returning here skips the releaseLocks call at the end of the method. The
                        // locks stay held until the completion Runnable releases them.
                        processMessages(workIntent);
                        return;
                    }

                    // On failure, control leaves the synchronized block and reaches releaseLocks
                    // at the end of the method.
                    Log.e(TAG, "Could not connect to wifi.");
                }
                else
                {
                    Log.i(TAG, "MessagingService already running, caching intent to be processed later");
                    // The locks are not touched here because the running pass still holds them.
                    mCachedIntent = workIntent;
                    return;
                }
            }
        }
        catch (Throwable e)
        {
            // Releases both locks on any throwable, including ones from processMessages, before
            // rethrowing.
            releaseLocks();
            throw e;
        }
        releaseLocks();
    }

    /**
     * Called with {@code mLocker} held.
     */
    final void processMessages(final Intent workIntent)
    {
        try
        {
            final String requestID;
            // requestID is "" when the intent has no extras. It is null when extras exist without
            // KEY_REQUEST_ID.
            if (workIntent.getExtras() != null)
            {
                requestID = workIntent.getExtras().getString(KEY_REQUEST_ID);
            }
            else
            {
                requestID = "";
            }

            final PullReason pullReason = pullReasonFromIntent(workIntent);

            // Kept in a field because the completion Runnable reads it later under mLocker.
            mRequestId = requestID;
            // The Runnable given to the builder is the completion step. It releases the locks,
            // lets the builder send its own finished intents, broadcasts SERVICE_FINISHED_ACTION
            // and clears the run state.
            mEngineBuilder =  new ProcessMessageEngineBuilder(this, pullReason,
                new Runnable() {
                @Override
                public void run() {
                    synchronized (mLocker) {
                        releaseLocks();
                        mEngineBuilder.sendFinishedIntents();
                        // broadcast the service finishing
                        final Intent intent = BroadcastIntentFactory.createIntent(SERVICE_FINISHED_ACTION);
                        intent.putExtra(KEY_REQUEST_ID, mRequestId);
                        sendBroadcast(intent, MESSAGING_BROADCAST_PERMISSION);
                        // mEngine is cleared before the cached intent is replayed, so
                        // onHandleIntent starts a new run instead of caching the intent again.
                        mEngine = null;
                        mEngineBuilder = null;

                        // if new intent was cached after pulling and processing of messages began, then reschedule
                        if (mCachedIntent != null) {
                            Log.i(TAG, "Processing cached intent");
                            // Replays the cached intent on this thread while mLocker is still
                            // held. Java monitors are reentrant, so onHandleIntent's synchronized
                            // block enters. The return skips stopSelf so the service stays up for
                            // the new pass.
                            onHandleIntent(mCachedIntent);
                            mCachedIntent = null;
                            return;
                        }
                    }
                    Log.i(TAG, "Messaging service has completed and is now shutting down.");
                    // Reached only when no intent was cached.
                    stopSelf();
                }
            });

            // If the builder yields no engine, mEngine stays null and the next intent starts a
            // fresh attempt.
            mEngine = mEngineBuilder.getEngine();

            // if an engine exists, start processing. Otherwise, skip processing
            if (mEngine != null) {
                // The pull reason is recorded in metrics before the engine starts.
                MessagingMetrics.processMessagesSync(pullReason);
                mEngine.start();
            }
            else
            {
                Log.w(TAG, "Failed to create ProcessMessagesEngine. Message processing skipped.");
            }
        }
        catch (Throwable e)
        {
            // onHandleIntent's catch also calls releaseLocks after this rethrow. The isHeld checks
            // make the second call a no-op.
            releaseLocks();
            throw e;
        }
    }

    @Override
    public void onDestroy()
    {
        // Releases the locks if the service is destroyed while a pass still holds them.
        releaseLocks();
        super.onDestroy();
    }

    /**
     * Called after the end of message processing and in onDestroy().
     * Idempotent.
     */
    final void releaseLocks()
    {
        // The null and isHeld checks make repeated calls harmless. The completion Runnable, both
        // catch blocks and onDestroy can all call this for the same run.
        if ((mWifiLock != null) && (mWifiLock.isHeld()))
        {
            mWifiLock.release();
        }
        if ((mWakeLock != null) && mWakeLock.isHeld())
        {
            mWakeLock.release();
        }
    }
}
