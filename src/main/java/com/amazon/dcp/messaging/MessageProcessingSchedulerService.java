package com.amazon.dcp.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.DraroRa.Todo.PullReason;
import com.amazon.dcp.framework.AmazonIntentService;
import com.amazon.dcp.framework.ServiceWrappingContext;

/**
 * Contains a service that responds to a series of requests to schedule and refresh
 * message processing for the Messaging executable.
 */
public class MessageProcessingSchedulerService extends AmazonIntentService {

    /**
     * Constants.
     */
    public static final String INTENT_ACTION_SETUP_SCHEDULER = "com.amazon.dcp.messaging.action.SETUP_SCHEDULER";
    public static final String INTENT_ACTION_REFRESH_SCHEDULER = "com.amazon.dcp.messaging.action.REFRESH_SCHEDULER";
    public static final String INTENT_ACTION_CONNECTIVITY_CHANGE = "com.amazon.dcp.messaging.action.CONNECTIVITY_CHANGE";

    /**
     * The Tag for logging.
     */
    private static final String TAG = MessageProcessingSchedulerService.class.getName();

    /**
     * The application context.
     */
    private ServiceWrappingContext mContext;

    /**
     * Creates a new instance.  Utilizes the IntentService c'tor to establish
     * the service name.
     */
    public MessageProcessingSchedulerService() {
        super(MessageProcessingSchedulerService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is created once per service instance, before any intent is handled, and it wraps
        // the application context.
        mContext = new ServiceWrappingContext(getApplicationContext());
    }

    /**
     * Called when the service is started.  Uses the intent action to determine what
     * the scheduler should do, then checks whether message processing should be triggered.
     * @param intent - The intent that triggered the service start.
     */
    @Override
    protected void protectedOnHandleIntent(Intent intent) {
        // The action must not be null, because every branch below compares it directly and would
        // throw.
        Log.v(TAG, "Received Intent " + intent.getAction());
        // Only the instance methods need an object. All scheduler state lives in statics and
        // shared preferences, so a fresh instance per intent loses nothing.
        MessageProcessingScheduler scheduler = new MessageProcessingScheduler();

        // Determine the intended schedule action.
        if (intent.getAction().compareTo(INTENT_ACTION_SETUP_SCHEDULER) == 0) {
            // Setup skips refresh but, like every other action, still falls through to the
            // processing check.
            MessageProcessingScheduler.setupScheduler(mContext);
        } else {

            // If connectivity changes, then log the metrics changes for those.
            if (intent.getAction().compareTo(INTENT_ACTION_CONNECTIVITY_CHANGE) == 0) {
                // Connectivity changes also fall through to refresh, which leaves the alarm alone
                // when the schedule is unchanged.
                scheduler.handleConnectivityChange(mContext);
            }

            // In all other cases, refresh the scheduler.
            // There is no harm in repeatedly invoking refresh.
            MessageProcessingScheduler.refreshScheduler(mContext);
        }

        // Check whether or not we should trigger message processing.
        // Every check for update is going to result in a metric so that we can record the
        // case where we skip a check for update due to not enough time between syncs.
        scheduler.checkForUpdateIfRequired(mContext, intent.getStringExtra("com.amazon.dcp.messaging.PULL_REASON"));
    }

    /**
     * Receives broadcasts. Used to detect boot. When boot occurs this is when we will set up the scheduler.
     */
    public static class MessageProcessingSchedulerReceiver extends BroadcastReceiver {

        public static final String TAG = MessageProcessingSchedulerReceiver.class.getName();

        @Override
        public void onReceive(Context context, Intent intent) {
            // As in the service, a null action throws at the first comparison.
            Log.v(TAG, "Received Intent " + intent.getAction());

            // Use this intent to start the Scheduler Service
            Intent targetIntent = new Intent();

            // When starting the service, we're going to label what the intent it received
            // is, set that as the action of the new service intent and then after appropriate
            // filtering, have the service know what to do.
            // Refresh can be called on the scheduler multiple times with no harm.
            if (intent.getAction().compareTo(Intent.ACTION_BOOT_COMPLETED) == 0) {
                // The target names an action and no component. Every action other than boot or
                // connectivity becomes a refresh.
                targetIntent.setAction(INTENT_ACTION_SETUP_SCHEDULER);
            } else if (intent.getAction().compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
                targetIntent.setAction(INTENT_ACTION_CONNECTIVITY_CHANGE);
            } else {
                targetIntent.setAction(INTENT_ACTION_REFRESH_SCHEDULER);
            }

            // When we receive a connectivity change, label the pull as a network startup.
            if (intent.getAction().compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
                // The extra carries the enum name as a string, and the service forwards it
                // unchanged to processing. Boot and refresh both count as a poll.
                targetIntent.putExtra("com.amazon.dcp.messaging.PULL_REASON", PullReason.PullReasonNetworkStartup.name());
            } else {
                // In all other cases, label the pull as a poll.
                targetIntent.putExtra("com.amazon.dcp.messaging.PULL_REASON", PullReason.PullReasonPoll.name());
            }
            targetIntent.setPackage(context.getPackageName());
            context.startService(targetIntent);
        }
    }
}
