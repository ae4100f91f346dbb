package com.amazon.dcp.messaging;

import android.app.AlarmManager;
import android.content.Intent;
import android.util.Log;

import com.DraroRa.Messaging.SPHParser;
import com.DraroRa.Messaging.SPHParserError;
import com.DraroRa.Messaging.SPHSchedule;
import com.DraroRa.Todo.PullReason;
import com.amazon.dcp.framework.AlarmManagerWrapper;
import com.amazon.dcp.framework.FileHelpers;
import com.amazon.dcp.framework.PendingIntentFactory;
import com.amazon.dcp.framework.PendingIntentWrapper;
import com.amazon.dcp.framework.ServiceWrappingContext;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class SPHServiceHelper {
    private static final String TAG = SPHServiceHelper.class.getName();
    /**
     * File name under getFilesDir(); every schedule write replaces this single file.
     */
    static final String SPH_FILE_NAME = "DCPSPHSchedule.xml";

    static final String ACTION_SET = "SET";
    static final String ACTION_DOWNLOAD = "DOWNLOAD";

    private ServiceWrappingContext mContext;
    private AlarmManagerWrapper mAlarmManager;

    public SPHServiceHelper(ServiceWrappingContext context) {
        mContext = context;
        // Uses the dcp_alarm wrapper service; every alarm set and cancel goes through it.
        mAlarmManager = (AlarmManagerWrapper) mContext.getSystemService("dcp_alarm");
    }

    /**
     * Sets the given SPH schedule that is embedded in a TodoV1Message.
     */
    public void handleSetSPHTodoItem(Intent intent) {
        TodoV1Message message = null;
        try {
            // The message is kept outside the try so the format-error branch can still reply with
            // its id.
            message = TodoV1Message.constructMessageFromIntent(intent);
            if (message == null) {
                throw new SPHServiceHelperException("Could not construct TodoV1Message");
            }

            // The schedule is written and the old alarm cancelled before parsing, so a malformed
            // schedule is stored and leaves no alarm set.
            handleNewSPHSchedule(message.getTextValue());
            scheduleAlarm();

            // Status 1 confirms receipt; it is sent only when storing and scheduling both succeed.
            MessagingHelper.respondTo(mContext, new Response(message.getId(), 1, "Received New Schedule"));
        } catch (SPHServiceHelperException e) {
            Log.e(TAG, "Could not SET SPH Schedule because : " + e.getMessage());
        } catch (SPHScheduleFormatException e) {
            Log.e(TAG, "SPH Schedule had format errors:" + e.getMessage());
            if (message != null) {
                // Status 102 reports a parse failure; a storage or construction failure sends no
                // response.
                MessagingHelper.respondTo(mContext, new Response(message.getId(), 102, "SPH Schedule had format errors!"));
            }
        }
    }

    /**
     * Intent with the SPH schedule embedded in {@link SPHService#EXTRA_SPH_SCHEDULE_XML}.
     */
    public void handleNewSPHSchedule(final Intent intent) {
        try {
            String sphSchedule = intent.getStringExtra(SPHService.EXTRA_SPH_SCHEDULE_XML);
            if (sphSchedule == null) {
                throw new SPHServiceHelperException("Malformed New Schedule. Cannot find a SPH schedule.");
            }

            handleNewSPHSchedule(sphSchedule);
            scheduleAlarm();
        } catch (SPHServiceHelperException e) {
            Log.e(TAG, "Cannot create a SPH Schedule because : " + e.getMessage());
        } catch (SPHScheduleFormatException e) {
            Log.e(TAG, "SPH Schedule had format errors : " + e.getMessage());
        }
    }

    /**
     * Schedules the next phone home from the SPH schedule and starts processing server messages.
     */
    public void handleScheduledPhoneHome() {
        // Called when the alarm fires; since the alarm is one-shot, the next one is set here
        // before the pull starts.
        scheduledPhoneHome(true);
    }

    /**
     * Kicks off a periodic check of the SPH schedule.
     */
    public void handlePeriodicCheck() {
        // Cancels first so a stale alarm cannot survive, then reschedules without starting a pull.
        cancelExistingAlarm();
        scheduledPhoneHome(false);
    }

    /**
     * Stores a new SPH schedule. If the schedule already exists, it will be overwritten.
     */
    private void handleNewSPHSchedule(String sphSchedule) throws SPHServiceHelperException {
        // Already received a new schedule, therefore old PendingIntents need to be cancelled
        cancelExistingAlarm();
        try {
            // Overwrites the whole file; a failed write becomes SPHServiceHelperException.
            FileUtils.writeStringToFile(getSPHScheduleFile(), sphSchedule);
        } catch (IOException e) {
            throw new SPHServiceHelperException(
                "Failed to store SPH schedule to File because : " + e.getMessage());
        }
    }


    /**
     * Schedules the next SPH alarm and, if requested, starts a phone home.
     */
    public void scheduledPhoneHome(boolean sendPhoneHome) {
        try {
            // If scheduling throws, the catch skips the phone-home start below, so a bad schedule
            // also blocks this pull.
            scheduleAlarm();

            // Begin a new phone home only if specified.
            if (sendPhoneHome) {
                MessagingMetrics.reportSphPhoneHome();
                // Starts message processing in this package, passing the scheduled pull reason as
                // an extra.
                mContext.startService(new Intent("com.amazon.dcp.messaging.action.PROCESS_SERVER_MESSAGES")
                    .setPackage(mContext.getPackageName()).putExtra(
                    "com.amazon.dcp.messaging.PULL_REASON", PullReason.PullReasonScheduled
                        .getReason()));
            }
        } catch (SPHServiceHelperException e) {
            Log.e(TAG, "Cannot schedule a SPH alarm because : " + e.getMessage());
        } catch (SPHScheduleFormatException e) {
            Log.e(TAG, "SPH Schedule had format errors:" + e.getMessage());
        }
    }

    /**
     * Prepares the scheduled phone home Intent
     */
    private PendingIntentWrapper prepareScheduledPhoneHomeIntent() {
        PendingIntentFactory pendingIntentFactory =
            (PendingIntentFactory) mContext.getSystemService("dcp_pending_intent_factory");
        // Built from the same arguments each time (request code 0, same action), which
        // cancelExistingAlarm relies on to target the alarm set earlier.
        return pendingIntentFactory.getService(
                mContext, 0, new Intent(SPHService.HANDLE_SPH_PHONE_HOME_ACTION), 0);
    }

    /**
     * Schedules the next Alarm for the next SPH Phone Home.
     */
    private void scheduleAlarm() throws SPHServiceHelperException, SPHScheduleFormatException {
        PendingIntentWrapper intent = prepareScheduledPhoneHomeIntent();

        int nextPhoneHomeTime = getNextScheduledTime();

        // Zero or a negative value means the schedule has nothing left, so no alarm is set and any
        // cancelled alarm stays cancelled.
        if (nextPhoneHomeTime <= 0) {
            Log.i(TAG, "The SPHSchedule has no Items");
            return;
        } else {
            // Seconds become milliseconds, e.g. 1,700,000,000 s → 1,700,000,000,000 ms; the same
            // value is passed to the alarm.
            Date date = new Date(TimeUnit.MILLISECONDS.convert(nextPhoneHomeTime, TimeUnit.SECONDS));
            Log.d(TAG, "Next phone home at : " + date.toGMTString());

            // The scheduled time is in seconds from the epoch; the alarm takes wall clock milliseconds.
            mAlarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    TimeUnit.MILLISECONDS.convert(nextPhoneHomeTime, TimeUnit.SECONDS), intent);
        }
    }

    /**
     * @return int of the next scheduled phone home time in seconds from the epoch
     */
    private int getNextScheduledTime() throws SPHServiceHelperException, SPHScheduleFormatException {
        try {
            // A read failure becomes SPHServiceHelperException; a parse error reported by the
            // parser becomes SPHScheduleFormatException.
            String sphXML = FileHelpers.readAll(getSPHScheduleFile());
            SPHParser parser = new SPHParser();
            SPHSchedule schedule = parser.parse(sphXML);
            if (parser.getParseError() != SPHParserError.SPHParserErrorNone) {
                throw new SPHScheduleFormatException("Could not parse SPH schedule because : " + parser.getParseError().name());
            }

            return schedule.getNextScheduledTime();
        } catch (IOException e) {
            throw new SPHServiceHelperException(
                    "Could not read SPH Schedule from file because : " + e.getMessage());
        }
    }

    /**
     * Cancels an existing SPH alarm
     */
    private void cancelExistingAlarm() {
        mAlarmManager.cancel(prepareScheduledPhoneHomeIntent());
    }

    private File getSPHScheduleFile() {
        File file = new File(mContext.getFilesDir(), SPH_FILE_NAME);
        return file;
    }

    private static class SPHServiceHelperException extends Exception {
        public SPHServiceHelperException(String detailMessage) {
            super(detailMessage);
        }
    }

    private static class SPHScheduleFormatException extends Exception {
        public SPHScheduleFormatException(String detailMessage) {
            super(detailMessage);
        }
    }
}
