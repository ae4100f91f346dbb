/*
 * Drops null intents and intents arriving when the dcp_power power manager cannot be obtained.
 * Otherwise it holds a partial wake lock for as long as handleIntent runs. handleIntent passes the
 * intent's action to a new SPHServiceHelper. The nested boot receiver starts the periodic-check
 * action in this package once the device boots.
 */
package com.amazon.dcp.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.amazon.dcp.framework.AmazonIntentService;
import com.amazon.dcp.framework.PowerManagerWrapper;
import com.amazon.dcp.framework.ServiceWrappingContext;

/**
 * Handles the SPH (scheduled phone home) actions. The work is delegated to SPHServiceHelper while this
 * AmazonIntentService holds a wake lock.
 */
public class SPHService extends AmazonIntentService {

    private static final String TAG = SPHService.class.getName();

    /**
     * Sent by the boot receiver; it reschedules the SPH alarm without phoning home.
     */
    static final String HANDLE_PERIODIC_CHECK = "com.amazon.messaging.action.HANDLE_PERIODIC_CHECK";
    static final String HANDLE_SPH_SCHEDULE_ACTION =
        "com.amazon.dcp.messaging.action.HANDLE_SPH_SCHEDULE";
    /**
     * This exact string is the action on the alarm PendingIntent built by SPHServiceHelper, so the
     * two must stay identical.
     */
    static final String HANDLE_SPH_PHONE_HOME_ACTION =
        "com.amaozn.dcp.messaging.action.HANDLE_SPH_PHONE_HOME";

    /**
     * Extra read by SPHServiceHelper.handleNewSPHSchedule(Intent) to get the raw schedule XML.
     */
    static final String EXTRA_SPH_SCHEDULE_XML =
        "com.amazon.dcp.messaging.extra.SPH_SCHEDULE_XML";
    static final String HANDLE_SET_SPH_TODO_ITEM_ACTION = "com.amazon.dcp.messaging.topic.V1.SET.SPHS";
    static final String EXTRA_SPH_TODO_ITEM_ID = "com.amaozn.dcp.messaging.extra.SPH_TODO_ITEM_ID";


    public SPHService() {
        super(SPHService.class.getName());
    }

    @Override
    protected void protectedOnHandleIntent(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "Cannot handle null intent");
            return;
        }
        Log.d(TAG, "Handling intent " + intent.getAction());
        ServiceWrappingContext context = new ServiceWrappingContext(this);

        // The wrapper is fetched through the wrapping context's named system service, not the
        // platform PowerManager.
        final PowerManagerWrapper powerManager =
            (PowerManagerWrapper) context.getSystemService("dcp_power");
        if (powerManager == null) {
            Log.e(TAG, "Could not acquire a valid powerManager. Dropping intent " + intent.getAction());
            return;
        }

        final PowerManagerWrapper.WakeLockWrapper wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "SPH Service");
        // Releasing in finally keeps the lock from being held after handleIntent throws.
        wakeLock.acquire();
        try {
            handleIntent(intent, context);
        } finally {
            wakeLock.release();
        }
    }

    /**
     * Matches the action against each constant in turn; any other action is silently ignored.
     */
    protected void handleIntent(Intent intent, ServiceWrappingContext context) {
        SPHServiceHelper helper = new SPHServiceHelper(context);

        if (HANDLE_SET_SPH_TODO_ITEM_ACTION.equals(intent.getAction())) {
            helper.handleSetSPHTodoItem(intent);
        } else if (HANDLE_SPH_SCHEDULE_ACTION.equals(intent.getAction())) {
            helper.handleNewSPHSchedule(intent);
        } else if (HANDLE_SPH_PHONE_HOME_ACTION.equals(intent.getAction())) {
            helper.handleScheduledPhoneHome();
        } else if (HANDLE_PERIODIC_CHECK.equals(intent.getAction())) {
            helper.handlePeriodicCheck();
        }
    }

    public static class BootTimeReceiverForSPH extends BroadcastReceiver{

        /**
         * Starts a periodic SPH check when the system boot broadcast is received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(BootTimeReceiverForSPH.class.getName(), "System boot information received");
            // setPackage keeps the start request within this app's own package.
            context.startService(new Intent(HANDLE_PERIODIC_CHECK).setPackage(context.getPackageName()));
        }
    }
}
