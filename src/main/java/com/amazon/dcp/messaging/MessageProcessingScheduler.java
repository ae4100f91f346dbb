package com.amazon.dcp.messaging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.framework.WifiUtils;
import com.amazon.dcp.settings.SettingLong;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Provides functionality to MessageProcessingSchedulerService.
 * This class works in conjunction with MessageProcessingSchedulerReceiver to set or refresh the
 * schedule. It obtains the current alarm configuration from a store and compares it with the
 * configured polling interval to determine whether a new schedule should be set.
 * <p/>
 * The appropriate flow for each scheduling intent is:
 * SETUP:
 * getCurrentAlarmSchedule -> set-new-alarm
 * REFRESH:
 * getNewAlarmSchedule -> if output, then set-new-alarm, otherwise do nothing
 * <p/>
 * This class also checks whether or not the current state of the device is okay to trigger
 * message processing. It does this by:
 * a. Make sure that we have a wifi connection.
 * b. That it has been the correct amount of time since the last processing.
 * If the state is invalid, it logs the appropriate metrics and does nothing.
 */
public class MessageProcessingScheduler {

    /**
     * Constants.
     */
    public static final String INTENT_ACTION = MessageProcessingScheduler.class.getName() + ".TRY_PROCESS_MESSAGES";

    /**
     * The default scheduled polling interval (in milliseconds).
     * This governs the minimum interval between executions of the schedule.
     */
    static final long DEFAULT_SCHEDULED_POLLING_INTERVAL = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

    /**
     * The default minimum amount of time between triggered syncs.
     */
    static final long DEFAULT_MINIMUM_TIME_BETWEEN_SYNCS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

    /**
     * DynamicConfiguration keys.
     */
    static final String DYN_CONFIG_MESSAGE_PROCESSING_INTERVAL = "message.processing.interval.ms";
    static final String DYN_CONFIG_TIME_BETWEEN_PROCESSING = "time.between.processing.ms";

    /**
     * Shared preference namespace.
     */
    static final String SCHEDULER_SHARED_PREFS = "TodoProcessingSchedulerStore";

    /**
     * Keys for saved application state.
     */
    static final String SETUP_INTERVAL_KEY = "SetupIntervalKey";
    /**
     * The stored string, not the constant name, is the preference key. Changing it drops the last
     * processing time already saved, which then counts as never processed.
     */
    static final String LAST_PROCESSING_TIME_KEY = "LastTodoSync";

    /**
     * The Tag for logging.
     */
    private static final String TAG = MessageProcessingScheduler.class.getName();

    /**
     * Concurrency constants.
     */
    private static final Object LOCKER = new Object();

    /**
     * Regular settings.
     */
    private static final SettingLong TIME_BETWEEN_PROCESSING_SETTING =
            new SettingLong(DYN_CONFIG_TIME_BETWEEN_PROCESSING, DEFAULT_MINIMUM_TIME_BETWEEN_SYNCS);
    /**
     * A value of 0 means no interval is configured. getNewAlarmSchedule then keeps the stored
     * schedule or falls back to the default, so 0 itself never becomes the polling interval.
     */
    private static final SettingLong MESSAGE_PROCESSING_INTERVAL_SETTINGS =
            new SettingLong(DYN_CONFIG_MESSAGE_PROCESSING_INTERVAL, 0);

    /**
     * Setup the scheduler. This gets called when the device powers back up.
     * It checks the store to make sure that the state from before a shutdown is
     * reestablished.
     * @param serviceContext - The service context for the calling service.
     */
    public static void setupScheduler(ServiceWrappingContext serviceContext) {

        Log.v(TAG, "Setting up the message processing scheduler");

        // All scheduler entry points lock the same static object, so the read-then-write steps on
        // the shared preferences cannot interleave within this process.
        synchronized (LOCKER) {

            // Find out what the savedAlarm value was and then set that scheduler right now.
            Long savedAlarm = getCurrentAlarmSchedule(serviceContext);
            // The interval is not written back here. When nothing was stored, the next refresh
            // still finds no saved key, so it re-sets the alarm and stores the interval.
            setupNewSchedule(serviceContext, savedAlarm);
        }
    }

    /**
     * Refresh the scheduler.
     * This takes any new configured polling interval and applies it to the scheduler.
     * It checks with the current setting in the shared prefs store. If there aren't any,
     * then fallback to default.
     * @param serviceContext - The service context of the calling service.
     */
    public static void refreshScheduler(ServiceWrappingContext serviceContext) {

        Log.v(TAG, "Attempting to refresh the message processing scheduler");

        synchronized (LOCKER) {

            SharedPreferences prefStore = serviceContext.getSharedPreferences(SCHEDULER_SHARED_PREFS, 0);
            // Null means the stored schedule already matches, so the alarm is left untouched.
            Long newAlarmSchedule = getNewAlarmSchedule(prefStore);

            // If we have a new poll frequency to instate, then set the alarm.
            if (newAlarmSchedule != null) {
                Log.v(TAG, "Refreshing the message processing scheduler");
                long setupInterval = newAlarmSchedule;

                // Persist the setup interval in the shared prefs store.
                SharedPreferences.Editor storeEditor = prefStore.edit();
                storeEditor.putLong(SETUP_INTERVAL_KEY, setupInterval);
                // The interval is saved before the alarm is set, so later refreshes compare
                // against the value now in effect.
                storeEditor.commit();

                // Create the new schedule.
                setupNewSchedule(serviceContext, newAlarmSchedule);
            }
        }
    }

    /**
     * Handles connectivity change for use by service.
     * @param serviceContext - The service context for the service.
     */
    public void handleConnectivityChange(ServiceWrappingContext serviceContext) {
        // This only records a metric; checkForUpdateIfRequired still decides whether a
        // connectivity change triggers processing.
        boolean connected = isWifiConnected(serviceContext);
        Log.v(TAG, String.format("Logging metric for connectivity changed -> %s", connected));
        MessagingMetrics.connectivityChanged(connected);
    }

    /**
     * Cancels the scheduler by clearing any scheduled intents, removing
     * any shared prefs and canceling any timed triggers.
     * @param serviceContext - The service context that is wrapping.
     */
    public static void cancelScheduler(ServiceWrappingContext serviceContext) {

        AlarmManager am = (AlarmManager) serviceContext.getSystemService(Context.ALARM_SERVICE);

        synchronized (LOCKER) {

            // Clear all the SharedPrefs
            SharedPreferences prefStore = serviceContext.getSharedPreferences(SCHEDULER_SHARED_PREFS, 0);
            SharedPreferences.Editor prefEditor = prefStore.edit();
            // Clearing also drops the last processing time, so the next check is allowed at once.
            // The next refresh rebuilds the alarm because no interval is stored.
            prefEditor.clear();
            prefEditor.commit();

            // Cancel any timed triggers.
            if (am != null) {
                // This is built the same way as in setupNewSchedule, so it matches and cancels the
                // registered alarm.
                PendingIntent toCancel = getPendingIntent(serviceContext);
                am.cancel(toCancel);
            }
        }
    }

    /**
     * CheckForUpdateIfRequired.
     * This method validates that the state of the device is correct, then starts the
     * message processing service.
     * @param context - The service context.
     * @param pullReason - The reason for the pull, may be null.
     */
    public void checkForUpdateIfRequired(ServiceWrappingContext context, String pullReason) {
        boolean isConnected;
        boolean enoughTimeBetweenProcessing;

        // Make sure this is running one at a time.
        synchronized (LOCKER) {
            // The check and the timestamp update share one lock, so two concurrent callers cannot
            // both pass the time gate.
            isConnected = isWifiConnected(context);
            enoughTimeBetweenProcessing = enoughTimeBetweenProcessing(context);

            if (isConnected && enoughTimeBetweenProcessing) {
                // The time is recorded when processing is started, not when it finishes, so a
                // failed run still waits out the full interval.
                updateLastProcessTime(context);
            }
        }

        // Log any messaging issues that came up.
        if (!isConnected) {
            Log.i(TAG, "Skipping message processing because we have no connection.");
        }

        // Both skip reasons can be logged for the same call.
        if (!enoughTimeBetweenProcessing) {
            Log.i(TAG, "Skipping message processing because it hasn't been long enough since the last one.");
        }

        // Metrics
        MessagingMetrics.checkForUpdate(isConnected, enoughTimeBetweenProcessing);

        // If its been long enough between processing and we have a wifi connection, make the update happen.
        if (isConnected && enoughTimeBetweenProcessing) {
            // The intent names only an action and no component.
            Intent processIntent = new Intent("com.amazon.dcp.messaging.action.PROCESS_SERVER_MESSAGES");
            processIntent.setPackage(context.getPackageName());
            if (pullReason != null) {
                processIntent.putExtra("com.amazon.dcp.messaging.PULL_REASON", pullReason);
            }
            context.startService(processIntent);
        }
    }

    /**
     * Check whether or not it has been long enough between processing sessions.
     * @return - Whether or not it has been long enough.
     */
    static boolean enoughTimeBetweenProcessing(ServiceWrappingContext serviceContext) {

        // This gate uses wall-clock time. With a last time of 1,000,000 ms and an interval of
        // 86,400,000 ms, processing is allowed once now passes 87,400,000 ms; before() is strict,
        // so that exact instant still returns false. Setting the clock back delays processing by
        // the same amount.
        boolean result;
        SharedPreferences prefStore = serviceContext.getSharedPreferences(SCHEDULER_SHARED_PREFS, 0);

        // If no processing time has been recorded yet, processing is allowed.
        if (!prefStore.contains(LAST_PROCESSING_TIME_KEY)) {
            result = true;
        } else {

            long timeBetweenProcessing = TIME_BETWEEN_PROCESSING_SETTING.getValue();
            // The 0 default is never used because the key was checked above.
            long lastProcessTime = prefStore.getLong(LAST_PROCESSING_TIME_KEY, 0);

            // A setting near Long.MAX_VALUE makes this sum overflow to a negative time, which
            // always lies before now, so processing is then always allowed.
            Date lastProcessingDate = new Date(lastProcessTime + timeBetweenProcessing);
            Date now = new Date();

            // Make sure that the earliest next update time has passed.
            result = lastProcessingDate.before(now);
        }
        return result;
    }

    /**
     * Sets the date-time when the todo processing was last done to the shared prefs.
     * @param context - The app context.
     */
    static void updateLastProcessTime(ServiceWrappingContext context) {

        // The time is stored as milliseconds since the epoch, the unit enoughTimeBetweenProcessing
        // reads back.
        Date lastSyncTime = new Date();
        SharedPreferences pref = context.getSharedPreferences(SCHEDULER_SHARED_PREFS, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(LAST_PROCESSING_TIME_KEY, lastSyncTime.getTime());
        editor.commit();
    }


    /**
     * Get the alarm schedule saved in the store, or the default polling interval if none is saved.
     * @return The current alarm schedule.
     */
    static Long getCurrentAlarmSchedule(ServiceWrappingContext context) {

        SharedPreferences prefStore = context.getSharedPreferences(SCHEDULER_SHARED_PREFS, 0);
        // The default is returned but not stored, so the key stays absent.
        return prefStore.getLong(SETUP_INTERVAL_KEY, DEFAULT_SCHEDULED_POLLING_INTERVAL);
    }

    /**
     * Examines the stored alarm schedule and the configured polling interval to determine
     * whether or not a new polling schedule should be set:
     * 1. If a schedule is stored and a different non-zero interval is configured, return the configured one.
     * 2. If no schedule is stored, return the configured interval if non-zero, otherwise the default.
     * 3. Otherwise return null.
     * @param prefStore - A handle to the shared prefs store.
     * @return The new alarm schedule, or null if not modified.
     */
    static Long getNewAlarmSchedule(SharedPreferences prefStore) {

        // With a stored 86,400,000, a configured 3,600,000 returns 3,600,000, while a configured
        // 86,400,000 or 0 returns null. With nothing stored, a configured 3,600,000 returns
        // 3,600,000 and a configured 0 returns the default 86,400,000.
        boolean previousRegistered = prefStore.contains(SETUP_INTERVAL_KEY);
        long previousSchedule = prefStore.getLong(SETUP_INTERVAL_KEY, DEFAULT_SCHEDULED_POLLING_INTERVAL);
        long currentSchedule = MESSAGE_PROCESSING_INTERVAL_SETTINGS.getValue();
        boolean currentRegistered = (currentSchedule != 0);

        Long newAlarm = null;

        if (previousRegistered) {
            if (currentRegistered && previousSchedule != currentSchedule) {
                // Case where we have a different registered schedule to use.
                newAlarm = currentSchedule;
            }
        } else {
            // Case where the previous alarm wasn't registered.
            if (currentRegistered) {
                newAlarm = currentSchedule;
            } else {
                // The key is absent here, so previousSchedule always holds the default.
                newAlarm = previousSchedule;
            }
        }
        return newAlarm;
    }

    /**
     * Get the newly built alarm schedule. If there is none returned, below method returns null.
     * @param serviceContext - The context to access the shared prefs store.
     * @return The new Alarm Schedule, returns null if not modified.
     */
    static Long getNewAlarmSchedule(ServiceWrappingContext serviceContext) {
        SharedPreferences prefStore = serviceContext.getSharedPreferences(SCHEDULER_SHARED_PREFS, 0);
        return getNewAlarmSchedule(prefStore);
    }

    /**
     * Cancel the inexact scheduled repeating alarm and re-set the alarm.  Cancel existing pending
     * messages to update the currently registered schedule of the next pending intent.
     * @param serviceContext - The service of the calling service.
     * @param newPollingFrequency - The new polling frequency to establish.
     */
    private static void setupNewSchedule(ServiceWrappingContext serviceContext, long newPollingFrequency) {
        AlarmManager am = (AlarmManager) serviceContext.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {

            PendingIntent toSet = getPendingIntent(serviceContext);
            // Cancel before setting so the new alarm replaces any existing one for this pending intent.
            am.cancel(toSet);
            // The first trigger is one interval from now in elapsed time. ELAPSED_REALTIME does not
            // wake the device, and inexact repeating lets the system shift each delivery.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + newPollingFrequency, newPollingFrequency, toSet);
        }
    }

    /**
     * Whether or not the service currently has a wifi connection.
     * @param context - The service context.
     * @return Whether wifi is connected.
     */
    protected boolean isWifiConnected(ServiceWrappingContext context) {
        return WifiUtils.isWifiConnected(context);
    }

    /**
     * Get a pending intent.  Label the intent with the action string of the intent.
     * @param serviceContext - The service context that is wrapping.
     * @return The pending intent so that the broadcast receiver will get it.
     */
    private static PendingIntent getPendingIntent(ServiceWrappingContext serviceContext) {

        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION);
        // Request code 0 and the fixed action make every call resolve to the same PendingIntent,
        // which lets cancel find the alarm. FLAG_UPDATE_CURRENT reuses that PendingIntent rather
        // than creating another.
        return PendingIntent.getBroadcast(serviceContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
