/*
 * Intent service that queues outgoing messages and flushes them through OdotServiceHelper.
 * QUEUE_MESSAGE intents are handed to one shared background thread. That thread validates the
 * extras, works out the expiration, queues the message through the helper, and broadcasts a
 * QUEUE_MESSAGE_RESPONSE. The response carries the new id or the exception, plus the caller's
 * callback id. FLUSH_MESSAGES and SCHEDULE_FLUSH go straight to the helper, and a null intent from
 * a sticky restart also schedules a flush. ScheduleFlushReceiver turns boot and
 * connectivity-change broadcasts into SCHEDULE_FLUSH starts of this service.
 */
package com.amazon.dcp.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.dcp.framework.LongRunningIntentService;
import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.framework.SystemWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class OdotService extends LongRunningIntentService {
    static final String TAG = OdotService.class.getName();

    static final long DEFAULT_DISPATCH_BY = TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS);
    /**
     * Seven days in milliseconds, 604,800,000. It is added to the current time when no usable
     * expiration is given.
     */
    static final long DEFAULT_EXPIRATION = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);

    public static final String ACTION_FLUSH_MESSAGES = "com.amazon.dcp.messaging.action.FLUSH_MESSAGES";
    

    OdotServiceHelper mHelper = null;
    private ServiceWrappingContext mContext;
    /**
     * Static, so every instance shares one worker thread. Queue requests run one at a time in
     * arrival order and may still be running after onHandleIntent returns.
     */
    private static final ExecutorService THREAD_QUEUE = Executors.newSingleThreadExecutor();
    SystemWrapper mSystem;

    public OdotService() {
        super("OdotService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = new ServiceWrappingContext(this);
        mSystem = (SystemWrapper) mContext
                .getSystemService("dcp_system");

        // A helper already set through setOdotServiceHelper is kept.
        if (mHelper == null) {
            mHelper = new OdotServiceHelper(mContext);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY lets the system restart the service after it is killed. The restart
        // delivers a null intent, which onHandleIntent treats as a request to schedule a flush.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHelper = null;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String action;

        if (intent == null) {
            // A null intent means this service has been restarted by the system.
            Log.i(TAG, "OdotService has been restarted");
            mHelper.scheduleFlush();
            return;
        } else {
            Log.i(TAG, String.format("OdotService received intent: " + intent.toString()));
            action = intent.getAction();
        }

        if ("com.amazon.dcp.messaging.action.QUEUE_MESSAGE".equals(action)) {
            // The intent is captured by the Runnable and read later on the worker thread.
            THREAD_QUEUE.execute(new Runnable() {
                @Override
                public void run() {
                    String msgCallbackId = intent.getStringExtra("com.amazon.dcp.messaging.extras.MSG_CALLBACK_ID");
                    try {
                        // Both extras must be present. A missing one is counted as
                        // NullTopicOrPayload and reported through the failure broadcast.
                        if (!intent.hasExtra("com.amazon.dcp.messaging.extras.TOPIC") || !intent.hasExtra("com.amazon.dcp.messaging.extras.PAYLOAD")) {
                            Log.e(TAG, "Queue message: intent needs to have two required extras (topic & payload)");
                            MessagingMetrics.queueMessageFailure(
                                MessagingMetrics.QueueMessageFailureReason.NullTopicOrPayload, null);
                            throw new OdotIllegalQueueMessageException("Invalid Odot request. Missing required parameters.");
                        }

                        Bundle b = intent.getExtras();
                        String topic = b.getString("com.amazon.dcp.messaging.extras.TOPIC");
                        byte[] payload = b.getByteArray("com.amazon.dcp.messaging.extras.PAYLOAD");
                        // A payload sent as a String is accepted and converted with the platform
                        // default charset.
                        if (payload == null) {
                            Log.w(TAG,
                                    "Queue Message: payload extra should be a byte array, trying as a string...");
                            String payloadString = b.getString("com.amazon.dcp.messaging.extras.PAYLOAD");
                            payload = payloadString != null ? payloadString.getBytes() : null;
                        }
                        if (topic == null || payload == null) {
                            Log.e(TAG, "Queue Message: topic or payload was null, aborting.");
                            MessagingMetrics.queueMessageFailure(
                                MessagingMetrics.QueueMessageFailureReason.NullTopicOrPayload, null);
                            throw new OdotIllegalQueueMessageException("Topic or payload cannot be null");
                        }
                        // -1 means the expiration is missing, unparseable or more than a year
                        // away. It is replaced with the mSystem clock's current time plus seven
                        // days.
                        long expiration = getTimeFromDateString(b
                                .getString("com.amazon.dcp.messaging.extras.EXPIRATION"));
                        if (expiration == -1) {
                            Date time = mSystem.newDate();
                            expiration = time.getTime() + DEFAULT_EXPIRATION;
                        }
                        boolean replaceExisting = b.getBoolean(
                                "com.amazon.dcp.messaging.extras.REPLACE_EXISTING", false);

                        String packageName = intent.getStringExtra("com.amazon.dcp.messaging.extras.PACKAGE_NAME");
                        if (packageName == null) {
                            // Callers that give no package name are queued under "unknown".
                            packageName = "unknown";
                        }

                        String id = mHelper.queueMessage(packageName, topic, payload, expiration, replaceExisting);
                        reportQueueMessageSuccess(id, msgCallbackId, packageName, topic);
                    } catch (OdotQueueMessageException e) {
                        reportQueueMessageFailure(e, msgCallbackId);
                    } catch (OdotIllegalQueueMessageException e) {
                        reportQueueMessageFailure(e, msgCallbackId);
                    }
                }
            });
        } else if (ACTION_FLUSH_MESSAGES.equals(action)) {
            mHelper.flushMessages();
        } else if ("com.amazon.dcp.messaging.action.SCHEDULE_FLUSH".equals(action)) {
            mHelper.scheduleFlush();
        } else {
            Log.e(TAG, "Odot Service cannot process intent (action = "
                    + action + ")");
        }
    }

    final static private long ONE_YEAR = TimeUnit.MILLISECONDS.convert(365, TimeUnit.DAYS);

    /**
     * Parses dates in the layout Date.toString produces, using the US locale, and returns epoch
     * milliseconds. It returns -1 for null, empty or unparseable input and for dates more than 365
     * days after the current time. Past dates are returned unchanged.
     */
    final long getTimeFromDateString(String dateString) {
        long expirationDate = -1;
        if (dateString != null && !dateString.isEmpty()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            try {
                long currentDateTime = new Date().getTime();
                long futureTime = currentDateTime + ONE_YEAR;
                Date futureDate = dateFormat.parse(dateString);
                // after is strict, so a date exactly one year from now is still accepted.
                if (futureDate.after(new Date(futureTime))) {
                    Log.w(TAG, "Expiration date " + dateString + " is more than one year from now.");
                    expirationDate = -1;
                } else {
                    expirationDate = futureDate.getTime();
                }
            } catch (ParseException e) {
                Log.e(TAG, "Parse " + dateString + " error: " + e.getMessage());
                expirationDate= -1;
            }
        }
        return expirationDate;
    }

    /**
     * Replaces the helper used to queue and flush messages.
     */
    void setOdotServiceHelper(OdotServiceHelper helper) {
        mHelper = helper;
    }

    final void reportQueueMessageFailure(Throwable ex, String msgCallbackId) {
        // A failure response carries a null id and the text "Queue Failed".
        broadcastQueueMessageResult(null, "Queue Failed", msgCallbackId, ex);
    }

    public void reportQueueMessageSuccess(String id, String msgCallbackId, String app, String topic) {
        Log.d(TAG, "Successfully queued message id = " + id);
        MessagingMetrics.queueMessageSuccess(app, topic);
        broadcastQueueMessageResult(id, "success", msgCallbackId, null);
    }

    private void broadcastQueueMessageResult(String id, String response, String msgCallbackId, Throwable exception) {
        final Intent intent = new Intent();
        
        intent.setAction("com.amazon.dcp.messaging.action.QUEUE_MESSAGE_RESPONSE");
        intent.putExtra("com.amazon.dcp.messaging.extras.QUEUE_MESSAGE_RESPONSE", response);
        intent.putExtra("com.amazon.dcp.messaging.extras.QUEUE_MESSAGE_ID", id);
        
    	// if a message callback id is provided, pass it to the queue message response intent.
        intent.putExtra("com.amazon.dcp.messaging.extras.MSG_CALLBACK_ID", msgCallbackId);
        // The Throwable goes in as a Serializable extra. It is null on success.
        intent.putExtra("com.amazon.dcp.messaging.extras.QUEUE_MESSAGE_EXCEPTION", exception);
        // Only receivers holding the QUEUE_MESSAGE permission get the response.
        sendBroadcast(intent, "com.amazon.dcp.messaging.permission.QUEUE_MESSAGE");
    }
    
    public static class ScheduleFlushReceiver extends BroadcastReceiver {
        public final static String TAG = OdotService.ScheduleFlushReceiver.class.getName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "Received Intent " + intent.getAction());

            // compareTo returning 0 is string equality here. Only boot-completed and
            // connectivity-change actions trigger a flush.
            if (intent.getAction().compareTo(
                    "android.intent.action.BOOT_COMPLETED") == 0
                    || intent.getAction().compareTo(
                            "android.net.conn.CONNECTIVITY_CHANGE") == 0) {
                Intent scheduleFlush = new Intent(
                        "com.amazon.dcp.messaging.action.SCHEDULE_FLUSH");
                // Setting the package keeps the start request inside this app.
                scheduleFlush.setPackage(context.getPackageName());
                context.startService(scheduleFlush);
            }
        }
    }
}
