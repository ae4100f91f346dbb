package com.amazon.dcp.messaging;

import android.accounts.Account;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.DraroRa.Common.ExponentialBackoffHelper;
import com.DraroRa.Common.ParseError;
import com.DraroRa.Common.WebRequest;
import com.DraroRa.DCP.Authentication.DefaultAmazonWebserviceCallListener;
import com.DraroRa.DCP.Authentication.IAmazonWebserviceCallListener;
import com.DraroRa.Messaging.Message;
import com.DraroRa.Messaging.MessageResponse;
import com.DraroRa.Messaging.PostMessagesRequest;
import com.DraroRa.Messaging.PostMessagesResponse;
import com.DraroRa.Messaging.PostMessagesResponseParser;
import com.amazon.dcp.framework.AlarmManagerWrapper;
import com.amazon.dcp.framework.AmazonWebserviceCaller;
import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.DBUpgradeTrain;
import com.amazon.dcp.framework.PendingIntentFactory;
import com.amazon.dcp.framework.PendingIntentWrapper;
import com.amazon.dcp.framework.RefCountedSQLiteOpenHelper;
import com.amazon.dcp.framework.SQLTable;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.SQLiteStatementWrapper;
import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.framework.SyncBoundServiceCaller;
import com.amazon.dcp.framework.SystemWrapper;
import com.amazon.dcp.framework.TimeUtils;
import com.amazon.dcp.framework.UnitTestUtils;
import com.amazon.dcp.framework.WifiUtils;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingLong;
import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.dcp.sso.AuthenticationMethodFactory;
import com.amazon.dcp.sso.DCPIntentFactory;
import com.amazon.dcp.sso.IRequestAuthenticationMethod;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles queueing, flushing and flush scheduling of Odot messages.
 */
public class OdotServiceHelper {
    // The name of the DB file for this class.
    static final String DATABASE_FILENAME = "MessagingStore.db";

    // Constants for indicating database version.
    // Database version history:
    // 1: Initial release of OdotServiceHelper
    // 2: Added "dispatchBy" column.
    // 3: Add "expiration" and "app" columns to outbox table.
    // 4. Add "retries" column, used for exponential backoff.
    static final int DATABASE_VERSION_INITIAL = 1;
    static final int DATABASE_VERSION_DISPATCH_BY = 2;
    static final int DATABASE_VERSION_PACKAGE = 3;
    static final int DATABASE_VERSION_RETRIES = 4;
    static final int DATABASE_VERSION = DATABASE_VERSION_RETRIES;

    // Table Names
    static final String ALGORITHM_TABLE_NAME = "algorithms";
    static final String TOKEN_TABLE_NAME = "tokens";
    static final String OUTBOX_TABLE_NAME = "outbox";

    // Exponential back off related constants
    static final int DEFAULT_NUM_RETRIES = 10;
    static final int DEFAULT_JITTER = 30;
    /**
     * 5 minutes is 300000 ms and 1 day is 86400000 ms; both fit in an int.
     */
    static final int DEFAULT_MIN_BACKOFF_MS = (int)TimeUnit.MILLISECONDS.convert(5,  TimeUnit.MINUTES);
    static final int DEFAULT_MAX_BACKOFF_MS = (int)TimeUnit.MILLISECONDS.convert(1,  TimeUnit.DAYS);

    /**
     * Caches the backoff interval generated for each retry number, so that repeated
     * lookups for the same retry number return the same value.
     */
    private static final class CommonBackoffCalculator {
        private final ExponentialBackoffHelper mHelper = new ExponentialBackoffHelper(DEFAULT_MIN_BACKOFF_MS, DEFAULT_MAX_BACKOFF_MS, DEFAULT_JITTER);
        private final List<Integer> mBackoffs = new ArrayList<Integer>();

        public int getBackoff(final int retries) {
            // Intervals are drawn from the helper in order and kept, so entry n always belongs to
            // retry count n for the life of this calculator. The first lookup of retry count 3
            // draws four intervals; asking for 3 again returns the same value.
            while (mBackoffs.size() < retries+1) {
                mBackoffs.add(mHelper.nextRetryInterval());
            }

            return mBackoffs.get(retries);
        }
    }

    static final long DEFAULT_MAX_MESSAGES_PER_APP = 1000;
    static final int DEFAULT_MAX_MESSAGE_BATCHING_NUMBER = 30;

    private static final String TAG = OdotServiceHelper.class.getName();
    /**
     * 10 minutes, which is 600 seconds.
     */
    private static final long DEFAULT_FAILED_DELAY_SECONDS = TimeUnit.SECONDS.convert(10,  TimeUnit.MINUTES);

    /**
     * MAX_MESSAGES_PER_APP_KEY is the fully qualified name of the system setting that is used to configure the
     * maximum number of messages to store in the Outbox DB per application. An application calling
     * OdotServiceHelper.queueMessage() will receive an OdotDBFullException if it has reached its outbox limit.
     */
    static final String MAX_MESSAGES_PER_APP_KEY = "com.amazon.dcp.odot.max_messages_per_app";

    private static final SettingLong MAX_MESSAGES_PER_APP_SETTING = new SettingLong(MAX_MESSAGES_PER_APP_KEY, DEFAULT_MAX_MESSAGES_PER_APP);
    private static final SettingInteger MAX_MESSAGE_BATCHING_NUM_SETTING = new SettingInteger("max.message.batching.number", DEFAULT_MAX_MESSAGE_BATCHING_NUMBER);

    private final DBHelper mDBHelper;
    private final SystemWrapper mSystem;
    private final AlarmManagerWrapper mAlarmManager;
    private final PendingIntentFactory mPendingIntentFactory;
    private final PendingIntentWrapper mFlushIntent;
    private final ServiceWrappingContext mContext;

    public OdotServiceHelper(final ServiceWrappingContext context) {
       this(context, DATABASE_FILENAME);
    }

    public OdotServiceHelper(final ServiceWrappingContext context, final String odotDBFileName) {
        mContext = context;
        mDBHelper = new DBHelper(context, odotDBFileName);
        mSystem = (SystemWrapper)mContext.getSystemService("dcp_system");
        mAlarmManager = (AlarmManagerWrapper)mContext.getSystemService("dcp_alarm");
        mPendingIntentFactory = (PendingIntentFactory)mContext.getSystemService("dcp_pending_intent_factory");
        // The same PendingIntent is reused for every alarm, so each setAlarm replaces the previous
        // flush alarm and cancelAlarm clears it.
        mFlushIntent = mPendingIntentFactory.getService(mContext, 0, new Intent("com.amazon.dcp.messaging.action.FLUSH_MESSAGES"), 0);
    }

    /**
     * Queues a Messaging Extension message to eventually be sent to Messaging
     * (Default behavior, does not remove other messages with same topic)
     *
     * @param appPackage - Package of the application queueing the message.
     * @param topic   - Amazon Messaging Topic.
     * @param payload - Byte Array payload.
     * @param expirationMillis - Date in UTC time that marks expiration of message
     *
     * @return String A String representation of the messageID
     */
    public String queueMessage(final String appPackage, final String topic, final byte[] payload, final long expirationMillis) throws OdotQueueMessageException {
        return queueMessage(appPackage, topic, payload, expirationMillis, false);
    }

    /**
     * Queues a Messaging Extension message to eventually be sent to Messaging
     *
     * @param appPackage - Package of the application queueing the message.
     * @param topic   - Amazon Messaging Topic.
     * @param payload - Byte Array payload.
     * @param expirationMillis - Date in UTC time that marks expiration of message
     * @param removeSameTopic - If true, any messages in the outbox with the same topic
     *          as this message (for this app) will be removed.
     *
     * @return String A String representation of the messageID
     *
     * @throws OdotQueueMessageException for any issues encountered queueing message.  For
     *   example, if the signing service is not available, or if the application has exceeded
     *   its database limit.
     */
    public String queueMessage(final String appPackage, final String topic, final byte[] payload, final long expirationMillis, final boolean removeSameTopic) throws OdotQueueMessageException {
        final SQLiteDatabaseWrapper db = mDBHelper.getWritableDatabase();
        try {
            return queueMessageImpl(db, appPackage, topic, payload, expirationMillis, removeSameTopic);
        } finally {
            db.close();
        }
    }

    String queueMessageImpl(final SQLiteDatabaseWrapper db, final String appPackage, final String topic, final byte[] payload, final long expirationMillis, final boolean removeSameTopic) throws OdotQueueMessageException {
        // payload must not be null; its length is read here before any other check.
        Log.d(TAG, "Queue Message (topic = " + topic + ", payload = " + payload.length + " bytes"
                + "expiration = " + new Date(expirationMillis) + " replaceExisting = " + removeSameTopic);

        if (isMessagingDBFull(db, appPackage)) {
            // This doesn't guarantee that the DB will actually be below the limit,
            // because other applications may call this method concurrently, but we just
            // check here that it wasn't full prior to attempting to add the message.
            Log.e(TAG, "Queue Message: database is full, cannot insert message");
            MessagingMetrics.queueMessageFailure(MessagingMetrics.QueueMessageFailureReason.DBIsFull, appPackage);
            throw new OdotDBFullException();
        }

        final Account amazonAccount = getAmazonAccount();
        IRequestAuthenticationMethod signingService = getSigningService(appPackage);
        String accessToken = blockingFetchToken(appPackage, amazonAccount, signingService);

        // The token row, the outbox insert, the signature update and the same-topic delete commit
        // together. Any exception before setTransactionSuccessful rolls back all of them,
        // including a newly added tokens row.
        db.beginTransaction();

        String messageId = null;
        try {
            // Get Token Reference
            long tokenId = getTokenId(db, accessToken);
            // -1 means the token value was null or its row could not be found after the insert.
            if (tokenId == -1) {
                Log.e(TAG, "Queue Message: tokenId couldn't be determined, cannot insert message");
                MessagingMetrics.queueMessageFailure(MessagingMetrics.QueueMessageFailureReason.NoTokenId, appPackage);
                throw new OdotNoCredentialsException("There are currently not device credentials. Cannot sign Odot Message");
            }

            // create message content object and store in the database
            ContentValues messageValues = new ContentValues();
            messageValues.put("topic", topic);
            messageValues.put("payload", payload);
            messageValues.put("tokenId", tokenId);

            // Expiration is stored in epoch seconds. The milliseconds are truncated, so 1500 ms
            // becomes 1.
            messageValues.put("expiration", TimeUnit.SECONDS.convert(expirationMillis, TimeUnit.MILLISECONDS));

            messageValues.put("app", appPackage);

            long dbMessageId;
            try {
               dbMessageId = db.insertOrThrow(OUTBOX_TABLE_NAME, null, messageValues);
            } catch (SQLException sqlex) {
                Log.e(TAG, "Queue Message: Failed to insert message into database.");
                MessagingMetrics.queueMessageFailure(MessagingMetrics.QueueMessageFailureReason.DBInsertFailure, appPackage);
                throw new OdotInternalErrorException("DB Outbox table insert Error",  sqlex);
            }

            // The row is inserted first so that its generated _id exists to be signed into the
            // message. The crc, signature and algorithmId columns are filled by the update below,
            // inside the same transaction. A null message means signing failed, and the throw
            // rolls back the insert.
            Message msg = createSignedMessage(dbMessageId, topic, payload, signingService, amazonAccount, accessToken);

            if (msg == null) {
                Log.e(TAG, "Queue Message: Failed to create a signed message");
                MessagingMetrics.queueMessageFailure(MessagingMetrics.QueueMessageFailureReason.DBInsertFailure, appPackage);
                throw new OdotInternalErrorException("Create Signed Message failure");
            }
            // update message row with algorithm and signature
            long algorithmId = getAlgorithmId(db, msg.getAlgorithm());
            if (algorithmId == -1) {
                Log.e(TAG, "Queue Message: algorithmId couldn't be determined, cannot update message");
                MessagingMetrics.queueMessageFailure(MessagingMetrics.QueueMessageFailureReason.NoAlgorithmId, appPackage);
                throw new OdotInternalErrorException("No Odot Algorithm");
            } else {
                ContentValues messageUpdate = new ContentValues();
                messageUpdate.put("crc", msg.getCRC());
                messageUpdate.put("signature", msg.getSignature());
                messageUpdate.put("algorithmId", algorithmId);
                // The id is bound as a string, so CAST makes it compare as an integer against _id.
                String selectString = "_id = CAST(? AS INTEGER)";
                String[] selectArgs = new String[] { String.valueOf(dbMessageId) };
                int rows = db.update(OUTBOX_TABLE_NAME, messageUpdate, selectString, selectArgs);
                if (rows != 1) {
                    Log.e(TAG, "Queue Message: Couldn't update fields in database for message id " + dbMessageId);
                    MessagingMetrics.queueMessageFailure(MessagingMetrics.QueueMessageFailureReason.DBUpdateFailure, appPackage);
                    throw new OdotInternalErrorException("Db Update Failure");
                }
            }

            // The returned id is the decimal _id. The wire id sent at flush time is the same
            // number in hex.
            messageId = Long.toString(dbMessageId);

            // Remove messages that have equal app + topic names
            if (removeSameTopic
                    && appPackage != null && !appPackage.isEmpty()
                    && topic != null && !topic.isEmpty()
                    && messageId != null && !messageId.isEmpty()) {

                // This nested transaction commits only with the outer one, because the inner one
                // is always marked successful. The new row is kept by excluding its own _id from
                // the delete.
                db.beginTransaction();
                try { 
                    db.delete(OUTBOX_TABLE_NAME, 
                              "app = ? AND topic = ? AND _id != ?",
                              new String[] { appPackage, topic, messageId });
                } finally {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }

            db.setTransactionSuccessful();
        } finally {
            // The transaction is ended before scheduleFlush, so scheduling sees only committed
            // rows. An exception thrown above skips scheduling.
            db.endTransaction();
        }

        // Reschedule flush based on the new queued message.
        scheduleFlush(db);

        return messageId;
    }

    Account getAmazonAccount() {
        return AmazonAccountManager.getAmazonAccount(mContext);
    }

    String blockingFetchToken(final String app, final Account account, final IRequestAuthenticationMethod signingService) throws OdotQueueMessageException {
        final String token;
        try {
            String accountType = null;
            String accountDsn = null;
            if (account != null) {
                accountType = account.type;
                accountDsn = account.name;
            }
            // With no Amazon account, null type and name are passed to the signing service.
            token = signingService.getAdpToken(accountType, accountDsn);
        } catch (RemoteException e) {
            Log.e(TAG, "Queue Message: failure getting the token", e);
            throw new OdotInternalErrorException("Could not obtain the token.", e);
        }
        if (token == null) {
            // this should not happen as everything is correctly setup but just in case...
            Log.e(TAG, "Queue Message: AccountCredentials token was null, cannot insert message");
            MessagingMetrics.queueMessageFailure(MessagingMetrics.QueueMessageFailureReason.NoTokenId, app);
            throw new OdotNoCredentialsException("There are currently not device credentials. Cannot sign Odot Message");
        }
        return token;
    }

    Message createSignedMessage(final long id, final String topic, final byte[] payload, final IRequestAuthenticationMethod signingService, final Account account, final String token) {
        return getMessageSigner(signingService, account, token).createSignedMessage(id, topic, payload);
    }

    // separated from queueMessage to make testing easier
    IRequestAuthenticationMethod getSigningService(final String app) throws OdotInternalErrorException {
        final AtomicReference<IRequestAuthenticationMethod> ref = new AtomicReference<IRequestAuthenticationMethod>();
        final ComponentName signer = DCPIntentFactory.findDCPComponent(mContext,
                "com.amazon.dcp.sso.AuthenticatedRequestService", DCPIntentFactory.SERVICE_FINDER);
        final Intent intent = new Intent("com.amazon.dcp.sso.action.GET_DEVICE_CREDENTIALS").setComponent(signer);
        // The binder arrives in a callback, and the AtomicReference hands it back to this method.
        // If binding never delivers a service, ref stays null and the check below throws.
        final SyncBoundServiceCaller caller = new SyncBoundServiceCaller(mContext, intent, Context.BIND_AUTO_CREATE) {
            @Override
            protected void useService(final IBinder service) {
                ref.set(IRequestAuthenticationMethod.Stub.asInterface(service));
                doneUsingService();
            }
        };
        if (signer != null) {
            caller.run();
        }

        if (ref.get() == null) {
            Log.e(TAG, "Queue Message: Could not connect to signing service; cannot sign message");
            MessagingMetrics.queueMessageFailure(MessagingMetrics.QueueMessageFailureReason.NoTokenId, app);
            throw new OdotInternalErrorException("Could not connect to signing service. Cannot sign Odot Message");
        }
        return ref.get();
    }

    private boolean isMessagingDBFull(final SQLiteDatabaseWrapper db, final String app) {
        // This starts as true, so a failed count query rejects the message instead of letting the
        // outbox grow past the limit.
        boolean isDBFull = true;
        final Cursor result = db.rawQuery("SELECT count(*) as numMessages FROM outbox WHERE app=?", new String[] {app});

        try {
            if ((result == null) || !result.moveToFirst()) {
                Log.e(TAG, "isMessagingDBFull: Couldn't query outbox contents");
            } else {
                long numRows = DBHelpers.getLong(result, "numMessages");
                // The limit is inclusive. With 1000, an app that already has 1000 rows is rejected
                // on its next message.
                isDBFull = (numRows >= MAX_MESSAGES_PER_APP_SETTING.getValue());
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return isDBFull;
    }

    /**
     * Flushes messages which are in wifi connection.
     */
    public void flushMessages() {
        // Without Wifi the messages stay queued, and no flush alarm exists until scheduleFlush
        // runs again while connected.
        if (!WifiUtils.isWifiConnected(mContext)) {
            Log.i(TAG, "Flush messages: No connectivity, cancelling alarm");

            // Can't do anything at all until Wifi comes back, so no flush
            // alarm is rescheduled here.
            cancelAlarm();
            return;
        }

        final SQLiteDatabaseWrapper db = mDBHelper.getWritableDatabase();
        try {
            flushMessagesAlreadyConnected(db);
        } finally {
            db.close();
        }
    }

    protected void flushMessagesAlreadyConnected(final SQLiteDatabaseWrapper db) {
        Log.d(TAG, "Flush Messages - Get Outbox Contents");

        // Epoch-second values are written straight into the SQL. Only rows whose expiration is
        // later than now and whose retryAfter is unset or already reached are fetched. The inner
        // join on algorithms also skips rows with no algorithmId.
        final String selectEpochExpiredMessage = TimeUtils.toEpochTime(mSystem.newDate());
        final String Now = TimeUtils.toEpochTime(mSystem.newDate());
        // Only non-expired messages whose retry time (if any) has been reached
        String fetchMsgsQuery = "SELECT o._id, o.topic, o.payload, o.crc, o.signature, t.token, a.algorithm, o.status, o.app FROM tokens AS t INNER JOIN outbox AS o ON (o.tokenId = t._id) INNER JOIN algorithms AS a ON (o.algorithmId = a._id)"
                + " WHERE o.expiration >" + selectEpochExpiredMessage
                + " AND (retryAfter IS NULL OR retryAfter <= " + Now + ")";
        // A null cursor is only logged. In that case no flush is rescheduled.
        final Cursor result = db.rawQuery(fetchMsgsQuery, null);

        if (result == null) {
            Log.e(TAG, "Flush Messages: Couldn't query outbox contents");
            MessagingMetrics.flushMessagesFailure(MessagingMetrics.FlushMessagesFailureReason.DBQueryFailure);
        } else {
            try {
                Set<Message> messageBatch = new HashSet<Message>();
                //batching Messages per app and topic
                Map<String, int[]> appMapMsgSize = new HashMap<String, int[]>();
                int totalMsgsFlushed = 0;
                String topic;
                String app;
                while (result.moveToNext()) {
                    Message msg = new Message();
                    topic = result.getString(result.getColumnIndex("topic"));
                    // The row id is sent in hex. updateDatabase parses response ids with radix 16,
                    // so both sides must keep the same base.
                    msg.setId(Long.toHexString(result.getLong(result.getColumnIndex("_id"))));
                    msg.setTopic(topic);
                    byte[] payload = result.getBlob(result.getColumnIndex("payload"));
                    msg.setPayload(payload);
                    msg.setCRC(result.getLong(result.getColumnIndex("crc")));
                    msg.setSignature((result.getString(result.getColumnIndex("signature"))));
                    msg.setToken(result.getString(result.getColumnIndex("token")));
                    msg.setAlgorithm(result.getString(result.getColumnIndex("algorithm")));
                    messageBatch.add(msg);

                    app = result.getString(result.getColumnIndex("app"));
                    int msglen = payload.length;
                    // recordOdotBandwidthUsage splits this key on ':' to get back the app and
                    // topic, so the two places must use the same separator.
                    final String appTopic = app+":"+topic;
                    // Each value is {total payload bytes, message count}. For example, payloads of
                    // 100 and 40 bytes under one key give {140, 2}.
                    int[] sizeCount = new int[] {msglen, 1};
                    //Merge messages of same application and topic to record the size
                    //and number of messages using the Odot service
                    if (appMapMsgSize.containsKey(appTopic)) {
                        int[] existingSizeCount = appMapMsgSize.get(appTopic);
                        sizeCount[0] = sizeCount[0] + existingSizeCount[0];
                        sizeCount[1] = sizeCount[1] + existingSizeCount[1];
                    }

                    appMapMsgSize.put(appTopic, sizeCount);

                    //flush messages when the batching number is reached
                    if (messageBatch.size() >= MAX_MESSAGE_BATCHING_NUM_SETTING.getValue()) {
                        // With a limit of 30 and 65 eligible rows, batches of 30 and 30 are sent
                        // inside the loop and the last 5 after it.
                        totalMsgsFlushed += flushBatchingMessages(db, messageBatch);
                        recordOdotBandwidthUsage(appMapMsgSize);
                        messageBatch = new HashSet<Message>();
                        appMapMsgSize = new HashMap<String, int[]>();
                    }
                }

                recordOdotBandwidthUsage(appMapMsgSize);
                // An empty final batch returns 0 without a request.
                totalMsgsFlushed += flushBatchingMessages(db, messageBatch);
                if (totalMsgsFlushed == 0) {
                    Log.w(TAG, "Flush Messages: Nothing to flush, skipping");
                    MessagingMetrics.flushMessagesSuccess(0);
                }

                // Reschedule flush based on the current set of messages in the database.
                scheduleFlush(db);
            } finally {
                result.close();
            }
        }
    }

    /**
     * Send messages batching off to Messaging Service
     * @param db - Database to use
     * @param messageBatch - Batch messages to be sent over
     * @return num of messages to be sent in this set
     */
    int flushBatchingMessages(final SQLiteDatabaseWrapper db, Set<Message> messageBatch) {
        Set<String> messageIds = new HashSet<String>();
        PostMessagesRequest postMessageRequest = new PostMessagesRequest();
        for (Message msg : messageBatch) {
            // A message rejected here is not marked failed. Its row stays as it was and is picked
            // up again on the next flush.
            if (postMessageRequest.addMessage(msg)) {
                messageIds.add(msg.getId());
            } else {
                Log.e(TAG, "Flush Messages: Message " + msg.getTopic() + " id = " + msg.getId() + " couldn't be added to postMessagesRequest, skipping it");
                MessagingMetrics.flushMessagesFailure(MessagingMetrics.FlushMessagesFailureReason.AddMessageFailure);
            }
        }

        // No listener is created when nothing was added, so no row is touched.
        if (messageIds.size() == 0) {
            return 0;
        }

        PostMessagesListener listener = createPostMessagesListener(db, messageIds);

        if (postMessageRequest.isValid()) {
            WebRequest req = postMessageRequest.getWebRequest();
            if (req == null) {
                Log.e(TAG, "Flush Messages: PostMessagesRequest indicated valid, but returned null WebRequest object");
                MessagingMetrics.flushMessagesFailure(MessagingMetrics.FlushMessagesFailureReason.NullWebRequest);
                // The ids are marked failed with the default delay even though no request went
                // out, and 0 is returned for this batch.
                listener.updateRemainingMessages(); // mark remaining messages as failed
                return 0;
            }
            doWebserviceCall(req, listener);
        } else {
            Log.e(TAG, "Flush Messages: PostMessagesRequest was invalid");
            MessagingMetrics.flushMessagesFailure(MessagingMetrics.FlushMessagesFailureReason.InvalidRequestObject);
            listener.updateRemainingMessages(); // mark remaining messages as failed
            return 0;
        }
        // The count is of messages handed to the request, not of messages the server accepted.
        return messageIds.size();
    }

    PostMessagesListener createPostMessagesListener(final SQLiteDatabaseWrapper db, final Set<String> messageIds) {
        return new PostMessagesListener(mContext, db, messageIds);
    }

    void doWebserviceCall(final WebRequest webRequest, final IAmazonWebserviceCallListener listener) {
        // The account may be null; it is passed to the factory as it is.
        final Account account = AmazonAccountManager.getAmazonAccount(mContext);
        AmazonWebserviceCaller awsCaller = new AmazonWebserviceCaller( new AuthenticationMethodFactory(mContext, account) );
        awsCaller.createCall(webRequest,  new PostMessagesResponseParser(), listener).call();
    }

    /**
     * if not wifi connected, then alarm is canceled
     * delete all rows from the outbox table where expiration has expired
     * Count the rows from the outbox table
     * For messages without a retry time: if the number of rows is > 1, the time till next
     * flush is (60/numRows) seconds; if it is 1, the flush is in 60 seconds
     * An earlier requested retry time takes precedence
     * If the number of rows is 0, a flush is not scheduled
     */
    public void scheduleFlush() {
        SQLiteDatabaseWrapper db = mDBHelper.getWritableDatabase();
        try {
            scheduleFlush(db);
        } finally {
            db.close();
        }
    }

    protected void scheduleFlush(final SQLiteDatabaseWrapper db) {
        if (!WifiUtils.isWifiConnected(mContext)) {
            Log.i(TAG, "Schedule Flush: No connectivity, cancelling alarm");

            // Can't do anything at all until Wifi comes back, so no flush
            // alarm is rescheduled here.
            cancelAlarm();
            return;
        }
        scheduleFlushAlreadyConnected(db);
    }

    protected void scheduleFlushAlreadyConnected(final SQLiteDatabaseWrapper db) {
        // Expired rows are removed first, so the counts below cover only live messages.
        cleanDatabase(db);

        Log.d(TAG, "Schedule Flush - Determine Outbox Contents");

        long numQueued = getNumQueuedMessages(db);
        long numQueuedWithoutRetryTime = getNumQueuedMessagesWithoutRetryTime(db);

        Log.d(TAG, "Num queued messages : " + String.valueOf(numQueued) );
        Log.d(TAG, "Num queued messages without Retry time : " + String.valueOf(numQueuedWithoutRetryTime) );

        // Zero live messages cancels any pending alarm rather than leaving a stale one.
        if (numQueued == 0) {
            Log.i(TAG, "Schedule Flush: Nothing to flush, cancelling alarm");
            cancelAlarm();
        } else {
            long secondsUntilNextFlush = 0;

            // numQueuedWithoutRetryTime is count(*) minus count(retryAfter), because count on a
            // column skips NULLs. For example, 5 live rows with 2 retry times give 3.
            if (numQueuedWithoutRetryTime > 0) {
                // We will always flush after some nonzero amount of time to avoid
                // spamming ourselves with pointless upload tasks.
                secondsUntilNextFlush = getSecondsUntilFlush(numQueuedWithoutRetryTime);
                Log.d(TAG, "Schedule Flush: Some messages have not requested a specific retry time.  Selecting " + secondsUntilNextFlush + " seconds from now.");
            }

            Long minTimeUntilRetry = tryToGetMinTimeUntilRetry(db);
            if (minTimeUntilRetry != null) {
                Log.d(TAG, "Schedule Flush: Some queued messages have a specific retry time.  Earliest is " + minTimeUntilRetry + " seconds from now.");

                // The earlier of the two times wins. For example, 4 messages without a retry time
                // give 15 s; if the earliest retryAfter is 40 s away, 15 s is used. When every
                // message has a retry time, that time is used even if it is negative (already
                // past), and the alarm is then set in the past. If both queries return nothing,
                // the delay stays 0.
                if (numQueuedWithoutRetryTime == 0 || (minTimeUntilRetry < secondsUntilNextFlush)) {
                    secondsUntilNextFlush = minTimeUntilRetry;
                }
            }

            Log.i(TAG, "Schedule Flush: Scheduled flush time is " + secondsUntilNextFlush + " seconds from now.");

            // The alarm time is on the elapsedRealtime clock in milliseconds, matching the
            // ELAPSED_REALTIME type used by setAlarm. A wall-clock value here would misfire.
            long nextFlush = mSystem.elapsedRealtime() + TimeUnit.MILLISECONDS.convert(secondsUntilNextFlush, TimeUnit.SECONDS);
            setAlarm(nextFlush);
        }
    }

    /**
     * Deletes expired messages (expired by messaging business logic; unrelated to exponential
     * backoff failures) and any unreferenced algorithm & token table entries.
     */
    protected void cleanDatabase(final SQLiteDatabaseWrapper db) {
        Log.d(TAG, "Clean Database - Remove Successfully Delivered / Expired Messages");
        
        db.beginTransaction();
        try {
            // DELETE ALL EXPIRED MESSAGE ROWS FROM OUTBOX. We don't want queueMessage to have to
            // enforce DB capacity limits, so we'll remove these rows from the table even if there's
            // still no network connectivity.
            db.execSQL("DELETE FROM outbox WHERE expiration IS NULL OR expiration <= " + TimeUtils.toEpochTime(mSystem.newDate()));
            // These run after the outbox delete so that tokens and algorithms no longer referenced
            // by any remaining message are freed in the same transaction.
            db.execSQL("DELETE FROM algorithms WHERE _id NOT IN (SELECT DISTINCT algorithmId FROM outbox)" );
            db.execSQL("DELETE FROM tokens WHERE _id NOT IN (SELECT DISTINCT tokenId FROM outbox)" );
            
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     *  Mutator to delete all rows from the outbox table
     */
    void deleteAllRows() {
        SQLiteDatabaseWrapper db = mDBHelper.getWritableDatabase();
        try {
            db.execSQL("DELETE FROM outbox");
        } finally {
            db.close();
        }
    }

    /**
     * Accessor for number of rows in the outbox database.
     * @return The number of non-expired, distinct, queued messages in the DB.
     */
    int getNumQueuedMessages() {
        // Only unit tests may use this accessor; any other caller gets an IllegalStateException.
        if (!UnitTestUtils.isRunningInUnitTest()) {
            throw new IllegalStateException("This method can only be called from a unit test");
        }

        SQLiteDatabaseWrapper db = getDBHelper().getWritableDatabase();
        try {
            return getNumQueuedMessages(db);
        } finally {
            db.close();
        }
    }

    int getNumQueuedMessages(final SQLiteDatabaseWrapper db) {
        int numQueued = 0;
        String queued = DBHelpers.querySingleResult(
                db, 
                OUTBOX_TABLE_NAME, 
                "count(*)", 
                "expiration > " + TimeUtils.toEpochTime(mSystem.newDate()),
                null);
        if (queued == null) {
            Log.e(TAG, "Schedule Flush: Couldn't query number of queued messages");
        } else {
            // The count query returns a string, which is parsed here. A null result leaves the
            // count at 0.
            numQueued = Integer.valueOf(queued);
        }
        return numQueued;
    }

    /**
     * Accessor for number of messages in the database which do not have a
     * specific suggested retry time.
     * @return The number of non-expired, distinct, queued messages which do not
     *   have a suggested retryAfter time.
     */
    int getNumQueuedMessagesWithoutRetryTime() {
        if (!UnitTestUtils.isRunningInUnitTest()) {
            throw new IllegalStateException("This method can only be called from a unit test");
        }

        SQLiteDatabaseWrapper db = getDBHelper().getWritableDatabase();
        try {
            return getNumQueuedMessagesWithoutRetryTime(db);
        } finally {
            db.close();
        }
    }

    int getNumQueuedMessagesWithoutRetryTime(final SQLiteDatabaseWrapper db) {
        int numQueued = 0;
        String queued = DBHelpers.querySingleResult(
                db, 
                OUTBOX_TABLE_NAME, 
                "count(*) - count(retryAfter)", 
                "expiration > " + TimeUtils.toEpochTime(mSystem.newDate()),
                null);
        if (queued == null) {
            Log.e(TAG,
                  "Schedule Flush: Couldn't query number of messages without retry time");
        } else {
            numQueued = Integer.valueOf(queued);
        }

        return numQueued;
    }

    /**
     * Returns the earliest time which a message in the queue is asking to
     * be retried.
     * 
     * @return number of seconds from now until the earliest requested retry time (negative if
     *   it is already past), or null if no queued message has a retry time.
     */
    Long tryToGetMinTimeUntilRetry(final SQLiteDatabaseWrapper db) {
        Long minRetryInSeconds = null;
        // MIN over rows whose retryAfter is all NULL, or over no rows at all, is NULL in SQL.
        // Subtracting the current time from NULL is still NULL.
        String minRetry = DBHelpers.querySingleResult(
                db,
                OUTBOX_TABLE_NAME,
                "MIN(retryAfter) - " + TimeUtils.toEpochTime(mSystem.newDate()), 
                "expiration > " + TimeUtils.toEpochTime(mSystem.newDate()),
                null);
        if (minRetry != null) {
            minRetryInSeconds = Long.valueOf(minRetry);
        }
        return minRetryInSeconds;
    }

    void cancelAlarm() {
        mAlarmManager.cancel(mFlushIntent);
    }

    void setAlarm(long when) {
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME, when, mFlushIntent);
    }

    /**
     * With n messages to send, one flush is expected every 60/n seconds; with a single
     * message the flush is in 60 seconds.
     */
    static long getSecondsUntilFlush(long numQueuedDefaultFlush) {
        // Integer division: 2 messages give 30 s, 7 give 8 s, 60 give 1 s, and more than 60 give 0
        // s. A count of 1, 0 or a negative count gives 60 s.
        long secondsUntilNextFlush = 60;
        if (numQueuedDefaultFlush > 1) {
            secondsUntilNextFlush = 60 / numQueuedDefaultFlush;
        }
        return secondsUntilNextFlush;
    }

    /*
     * Return the Algorithm Id for the given algorithm.
     *
     * @param algorithm - cryptographic algorithm (example:  Sha256withRsa).
     *
     * @return long - Unique Id for this algorithm.
     */
    static long getAlgorithmId(final SQLiteDatabaseWrapper db, final String algorithm) {
        return getIdFromDomainTable(db, ALGORITHM_TABLE_NAME, "algorithm", algorithm);
    }

    static long getTokenId(final SQLiteDatabaseWrapper db, final String token) {
        return getIdFromDomainTable(db, TOKEN_TABLE_NAME, "token", token);
    }

    /**
     * Looks up a row by a unique text column and adds it first if missing. The tables' UNIQUE ...
     * ON CONFLICT IGNORE constraint turns the insert into a no-op for a value already present, so
     * the same value always maps to the same _id. Returns -1 for a null key or when no row
     * matches.
     */
    static long getIdFromDomainTable(final SQLiteDatabaseWrapper db, final String tableName, final String fieldName, final String keyValue) {
        final long result;

        if (keyValue == null) {
            Log.e(TAG, "id couldn't be determined for table " + tableName + " (keyValue was null)");
            result = -1;
        } else {
            result = -1;

            ContentValues values = new ContentValues();
            values.put(fieldName, keyValue);
            db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

            final String statement = "SELECT _id FROM " + tableName + " WHERE " + fieldName + " = ?";
            final SQLiteStatementWrapper stmt = db.compileStatement(statement);
            try {
                stmt.bindString(1, keyValue);
                try {
                    // simpleQueryForLong throws SQLiteDoneException when no row matches, which
                    // leaves result at -1. The statement is closed by the finally block even on
                    // this early return.
                    return stmt.simpleQueryForLong();
                } catch (SQLiteDoneException ex) {
                    Log.e(TAG, "id couldn't be determined for table " + tableName + " [" + keyValue + "] " + ex.getMessage(), ex);
                }
            } finally {
                stmt.close();
            }
        }
        return result;
    }

    private void recordOdotBandwidthUsage(final Map<String, int[]> appMapMsgSize) {
        for (Map.Entry<String, int[]> appTopicEntry: appMapMsgSize.entrySet()) {
            // The key is built as app + ":" + topic in the flush loop.
            String[] appTopic = appTopicEntry.getKey().split(":", 2);
            String app = appTopic[0];
            String topic = appTopic[1];
            int[] countSize = appTopicEntry.getValue();
            MessagingMetrics.reportOdotMessagesSize(countSize[0], app, topic, countSize[1]);
        }
    }

    static class PostMessagesListener extends DefaultAmazonWebserviceCallListener {
        /**
         * Each listener gets its own calculator, so cached backoffs are shared only among the
         * messages of one request. A new batch draws fresh values.
         */
        private final CommonBackoffCalculator mBackoffCalculator = new CommonBackoffCalculator();
        private SQLiteDatabaseWrapper mDb;
        private SQLiteStatementWrapper mStmt;
        private SystemWrapper mSystem;

        private Set<String> mMessageIds;

        public PostMessagesListener(final ServiceWrappingContext context, final SQLiteDatabaseWrapper db, final Set<String> messageIds) {
            mDb = db;
            mSystem = (SystemWrapper)context.getSystemService("dcp_system");
            mMessageIds = messageIds;
        }

        @Override
        public void onAuthenticationFailed() {
            Log.e(TAG, "PostMessagesListener: onAuthenticationFailed");
            MessagingMetrics.flushMessagesFailure(MessagingMetrics.FlushMessagesFailureReason.AuthenticationFailure);
            updateRemainingMessages();
        }

        @Override
        public void onNetworkFailure() {
            Log.e(TAG, "PostMessagesListener: onNetworkFailure");
            MessagingMetrics.flushMessagesFailure(MessagingMetrics.FlushMessagesFailureReason.NetworkFailure);
            updateRemainingMessages();
        }

        @Override
        public void onParseError(final ParseError error) {
            Log.e(TAG, "PostMessagesListener: onParseError (" + error.toString() + ")");
            MessagingMetrics.flushMessagesFailure(MessagingMetrics.FlushMessagesFailureReason.ParseError);
            updateRemainingMessages();
        }

        @Override
        public void onResponseComplete(final Object objResponse) {
            Log.i(TAG, "Starting on Post Message response complete work.");

            if (objResponse == null) {
                Log.e(TAG, "PostMessagesListener: onResponseComplete received null");
                MessagingMetrics.flushMessagesFailure(MessagingMetrics.FlushMessagesFailureReason.NullResponse);
                updateRemainingMessages();
            } else {
                PostMessagesResponse response = (PostMessagesResponse) objResponse;
                long httpCode = response.getStatusCode();
                // A 2xx response carries one result per message. Any other code applies one
                // outcome to the whole batch, taken from the Retry-After value.
                if ((httpCode >= 200) && (httpCode < 300)) {
                    for (int i = 0; i < response.getNumMessageResponses(); ++i) {
                        MessageResponse messageResponse = response.getMessageResponse(i);
                        Log.d(TAG, "PostMessagesListener: onResponseComplete[" + i + "]: " +
                              "id = " + messageResponse.getId() +
                              ", retry = " + messageResponse.getShouldRetry() +
                              ", retrydelay = " + messageResponse.getRetryDelay() +
                              ", statuscode = " + messageResponse.getStatusCode() +
                              ", description = " + messageResponse.getDescription());
                        // Each answered id is written and then removed from mMessageIds, so the
                        // later updateRemainingMessages touches only ids that got no response.
                        updateDatabase(messageResponse.getId(), messageResponse.getStatusCode(), messageResponse.getDescription(), messageResponse.getShouldRetry(), messageResponse.getRetryDelay());

                        // Remove it from our list of messages we need to process, to
                        // make sure that we've got a message for all the ones we actually
                        // sent. Note that calling remove() with a nonexistent item is a
                        // no-op.
                        if (!mMessageIds.remove(messageResponse.getId())) {
                            Log.w(TAG, "PostMessagesListener: Received response for message id " + messageResponse.getId() + " which was not part of this request!");
                        }
                    }

                    // The returned count is the number of sent ids that got no response. Those
                    // rows are marked failed with the default delay.
                    if (updateRemainingMessages() > 0) {
                        // In theory, we should only receive a response for each message we actually sent,
                        // but we'll report an error if we received responses for some of them but not others.
                        MessagingMetrics.flushMessagesFailure(MessagingMetrics.FlushMessagesFailureReason.NumMessagesMismatch);
                    }
                    MessagingMetrics.flushMessagesSuccess((int)response.getNumMessageResponses());
                } else {
                    // We've received an HTTP error code that we can't handle properly.  This could
                    // be anything from a 500 Server Internal Error or a 501 Not Implemented to any
                    // other error we didn't expect.
                    long retryDelay = DEFAULT_FAILED_DELAY_SECONDS;
                    String retryAfter = response.getRetryAfter();
                    Log.d(TAG, "retryAfter in header is " + retryAfter);
                    if (retryAfter == null || retryAfter.isEmpty()) {
                        handleFlushMessagesHttpErrorFailure(true, retryDelay);
                    } else {
                        // The comparison ignores case, so "NEVER" also stops retries.
                        if ("never".equals(retryAfter.toLowerCase())) {
                            handleFlushMessagesHttpErrorFailure(false, retryDelay);
                        } else {
                            try {
                                // A numeric value is used as seconds and added on top of the
                                // exponential backoff. A value that is not a plain number keeps
                                // the 600 s default.
                                retryDelay = Long.parseLong(retryAfter);
                            } catch (NumberFormatException e) {
                                // keep the default delay
                                Log.e(TAG, "retry-after in response is " + retryAfter);
                            }
                            handleFlushMessagesHttpErrorFailure(true, retryDelay);
                        }
                    }
                }
            }
        }

        private void handleFlushMessagesHttpErrorFailure(boolean shouldRetry, long retryAfter) {
            MessagingMetrics.flushMessagesFailure(MessagingMetrics.FlushMessagesFailureReason.NullResponse);
            updateRemainingMessages(shouldRetry, retryAfter);
        }

        /**
         * Mark all remaining messages as failed, for a failure which took place
         * after we had already sent a request to the service, and which was
         * not something that we were sure to care about the failure of (e.g., we
         * aren't sure whether the access token was invalid or not, or we got
         * an unexpected response from the service).
         * 
         * @return number of messages that were marked as failed.
         */
        public int updateRemainingMessages() {
            return updateRemainingMessages(true, DEFAULT_FAILED_DELAY_SECONDS);
        }

        /**
         * Mark all remaining messages as failed with specified shouldRetry and retryAfter values.
         */
        int updateRemainingMessages(final boolean shouldRetry, final long retryAfter) {
            for (String msgId : mMessageIds) {
                Log.d(TAG, "PostMessagesListener: Didn't receive response for message id " + msgId
                      + ", treating as failed with retry");
                // Status 100 is stored for messages the server did not answer.
                updateDatabase(msgId, 100, "No response returned from server", shouldRetry, retryAfter);
            }

            // Closing here means any later updateDatabase call compiles a new statement with a
            // fresh timestamp.
            if (mStmt != null) {
                mStmt.close();
                mStmt = null;
            }

            // After a 2xx response, the set holds only the unanswered ids. On the other paths it
            // holds every id of the request.
            return mMessageIds.size();
        }

        private void updateDatabase(final String idStr, final long statusCode, final String description, final boolean shouldRetry, final long retryDelay) {
            if (mStmt == null) {
                // The statement is compiled once per listener, and the current epoch time is
                // written into its text at that moment. Every message updated through it shares
                // that time until updateRemainingMessages closes it and a later call compiles a
                // new one. Its parameters are: 1 status, 2 description, 3 seconds added to
                // expiration, 4 seconds from now for retryAfter, 5 increment for retries, 6 row
                // id.
                mStmt = mDb.compileStatement("UPDATE outbox SET status = ?, description = ?, expiration = expiration + ?, retryAfter = " +
                  TimeUtils.toEpochTime(mSystem.newDate()) + " + ?, retries = retries + ? WHERE _id = CAST(? AS INTEGER)");
            }

            try {
                // Ids go out on the wire as hex strings (see the flush loop), so they are parsed
                // back with radix 16. For example, "ff" is row 255. A string that is not hex ends
                // in the NumberFormatException handler below.
                long id = Long.valueOf(idStr, 16);
                // On the outbox table the insert step of getIdFromDomainTable never adds a row. An
                // existing _id conflicts and a new one violates NOT NULL on topic, and both are
                // ignored. The call therefore only returns the id when that row still exists.
                if (id != getIdFromDomainTable(mDb, OUTBOX_TABLE_NAME, "_id", String.valueOf(id))) {
                    Log.e(TAG, "PostMessagesListener: onResponseComplete: Message id " + id + " not found.");
                    MessagingMetrics.flushMessagesFailure(MessagingMetrics.FlushMessagesFailureReason.IdNotFound);
                } else {
                    // clearBindings leaves every parameter NULL until it is bound again. When
                    // shouldRetry is false, parameters 3 and 4 stay NULL, so "expiration + NULL"
                    // and "now + NULL" both store NULL. A NULL expiration is never selected by the
                    // flush query and is deleted by cleanDatabase, so a message that must not be
                    // retried is dropped rather than resent.
                    mStmt.clearBindings();
                    mStmt.bindLong(6, id);
                    mStmt.bindLong(1, statusCode);
                    mStmt.bindString(2, description);
                    // On retry, expiration is left unchanged (+0), retryAfter moves to now plus
                    // the backoff plus the delay, and retries goes up by one. For example, a
                    // 300000 ms backoff with the default 600 s delay gives retryAfter = now + 900.
                    if (shouldRetry) {
                        mStmt.bindLong(3, 0);
                        mStmt.bindLong(4, calculateExponentialRetryDelay(Long.toString(id), retryDelay));
                        mStmt.bindLong(5, 1);
                    } else {
                        mStmt.bindLong(5, 0);
                    }
                    mStmt.execute();
                }
            } catch (SQLException ex) {
                Log.e(TAG, "PostMessagesListener: onResponseComplete: Couldn't update fields in database for message id " + idStr);
                MessagingMetrics.flushMessagesFailure(MessagingMetrics.FlushMessagesFailureReason.IdNotFound);
            } catch (NumberFormatException ex) {
                Log.e(TAG, "PostMessagesListener: onResponseComplete: Couldn't convert message id " + idStr);
                MessagingMetrics.flushMessagesFailure(MessagingMetrics.FlushMessagesFailureReason.IdNotFound);
            }
        }

        /**
         * In certain failure cases, we will choose a not-too-distant retry time with an exponential
         * backoff + jitter to avoid a thundering herd.
         * 
         * @return Number of seconds from now to retry this message.
         */
        long calculateExponentialRetryDelay(final String messageId,
                                            final long delay) {
            int retries = 0;
            TimeUnit mSeconds = TimeUnit.SECONDS;
            CommonBackoffCalculator c = mBackoffCalculator;
            // If the retry count cannot be read, the backoff for retry count 0 is used.
            String strRetries = DBHelpers.querySingleResult(mDb, OUTBOX_TABLE_NAME, "retries", "_id = CAST(? AS INTEGER)", new String[] {messageId});
            if (strRetries == null) {
                Log.e(TAG, "Failed to retrieve the number of retries from message: " + messageId);
            } else {
                retries = Integer.parseInt(strRetries);
            }
            int jitteredBackoffMs = c.getBackoff(retries);
            // The conversion truncates to whole seconds. For example, 300000 ms gives 300 s and
            // 1999 ms gives 1 s.
            int jitteredBackoffSecs = (int) mSeconds.convert(jitteredBackoffMs, TimeUnit.MILLISECONDS);
            return jitteredBackoffSecs + delay;
        }
    }

    static class DBHelper extends RefCountedSQLiteOpenHelper {
        public DBHelper(final Context context, final String databasePath) {
            super(context, databasePath, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabaseWrapper db) {
            db.execSQL(getAlgorithmTable().toString());
            db.execSQL(getTokenTable().toString());
            // A fresh database gets the newest outbox shape directly. The upgrade steps apply only
            // to existing files.
            db.execSQL(getOutboxTableByVersion(DATABASE_VERSION).toString());
        }

        @Override
        public void onUpgrade(final SQLiteDatabaseWrapper db, final int oldVersion, final int newVersion) {
            Log.i(TAG, String.format("Upgrading Odot DB version from %d => %d.",oldVersion, newVersion));

            // Each step is registered under the version it produces. A new schema version needs a
            // new constant, a case in getOutboxTableByVersion, a step here, and a higher
            // DATABASE_VERSION.
            DBUpgradeTrain upgradeTrain = new DBUpgradeTrain();
            upgradeTrain.addUpgrade(DATABASE_VERSION_DISPATCH_BY, new Runnable() {
                public void run() {
                    DBHelpers.upgradeTable(db,
                                 getOutboxTableByVersion(DATABASE_VERSION_DISPATCH_BY),
                                 String.format("ALTER TABLE %s ADD COLUMN dispatchBy DATETIME NULL;", OUTBOX_TABLE_NAME));
                    Log.i(TAG, "Upgraded Db to version " + DATABASE_VERSION_DISPATCH_BY);
                }
            });

            upgradeTrain.addUpgrade(DATABASE_VERSION_PACKAGE, new Runnable() {
                public void run() {
                    // Existing rows get app 'unknown' and a NULL expiration.
                    DBHelpers.upgradeTable(db,
                                 getOutboxTableByVersion(DATABASE_VERSION_PACKAGE),
                                 String.format("ALTER TABLE %s ADD COLUMN expiration DATETIME NULL;", OUTBOX_TABLE_NAME),
                                 String.format("ALTER TABLE %s ADD COLUMN %s TEXT NOT NULL DEFAULT 'unknown';", OUTBOX_TABLE_NAME, "app"));
                    Log.i(TAG, "Upgraded Db to version " + DATABASE_VERSION_PACKAGE);
                }
            });  

            upgradeTrain.addUpgrade(DATABASE_VERSION_RETRIES, new Runnable() {
                public void run() {
                    // Existing rows start with a retry count of 0.
                    DBHelpers.upgradeTable(db,
                                 getOutboxTableByVersion(DATABASE_VERSION_RETRIES),
                                 String.format("ALTER TABLE %s ADD COLUMN retries INTEGER NOT NULL DEFAULT (0)", OUTBOX_TABLE_NAME));
                    Log.i(TAG, "Upgraded Db to version " + DATABASE_VERSION_RETRIES);
                }
            });              

            upgradeTrain.upgrade(oldVersion,  newVersion);
        }

        static SQLTable getAlgorithmTable() {
            // The UNIQUE ... ON CONFLICT IGNORE constraint is what lets getIdFromDomainTable
            // insert before it looks a value up.
            return new SQLTable(ALGORITHM_TABLE_NAME)
            .addColumn("_id", "INTEGER PRIMARY KEY")
            .addColumn("algorithm", "TEXT NOT NULL")
                    .addConstraint("UNIQUE (algorithm) ON CONFLICT IGNORE"); // There should be ONE record per algorithm
        }

        static SQLTable getTokenTable() {
            return new SQLTable(TOKEN_TABLE_NAME)
            .addColumn("_id", "INTEGER PRIMARY KEY")
            .addColumn("token", "TEXT NOT NULL")
                    .addConstraint("UNIQUE (token) ON CONFLICT IGNORE"); // There should be ONE record per access token
        }

        static SQLTable getOutboxTableByVersion(final int version) {
            final SQLTable sqlTable;

            switch (version) {
                case DATABASE_VERSION_INITIAL:
                    sqlTable = new SQLTable(OUTBOX_TABLE_NAME)
                            .addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                            .addColumn("topic", "TEXT NOT NULL")                // this is the Topic
                            .addColumn("payload", "BLOB NOT NULL")              // this is the bytes of the message
                            .addColumn("crc", "INTEGER NULL")                   // CRC
                            .addColumn("signature", "TEXT NULL")                // message signature
                            .addColumn("algorithmId", "INTEGER NULL REFERENCES algorithms(_id)") // signing algorithm
                            .addColumn("tokenId", "INTEGER NOT NULL REFERENCES tokens(_id)")  // access token
                            .addColumn("retriesLeft", "INTEGER NULL DEFAULT (10)")      // number of retries left if retriable
                            .addColumn("retryAfter", "DATETIME NULL")
                            .addColumn("status", "INTEGER NULL")                // response code for the message
                            .addColumn("description", "TEXT NULL");             // response description
                    break;

                case DATABASE_VERSION_DISPATCH_BY:
                    sqlTable = new SQLTable(OUTBOX_TABLE_NAME)
                            .addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                            .addColumn("topic", "TEXT NOT NULL")                // this is the Topic
                            .addColumn("payload", "BLOB NOT NULL")              // this is the bytes of the message
                            .addColumn("crc", "INTEGER NULL")                   // CRC
                            .addColumn("signature", "TEXT NULL")                // message signature
                            .addColumn("algorithmId", "INTEGER NULL REFERENCES algorithms(_id)") // signing algorithm
                            .addColumn("tokenId", "INTEGER NOT NULL REFERENCES tokens(_id)")  // access token
                            .addColumn("retriesLeft", "INTEGER NULL DEFAULT (10)")      // number of retries left if retriable
                            .addColumn("retryAfter", "DATETIME NULL")
                            .addColumn("status", "INTEGER NULL")                // response code for the message
                            .addColumn("description", "TEXT NULL")             // response description
                            .addColumn("dispatchBy", "DATETIME NULL");
                    break;

                case DATABASE_VERSION_PACKAGE:
                    sqlTable = new SQLTable(OUTBOX_TABLE_NAME)
                            .addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                            .addColumn("topic", "TEXT NOT NULL")                // this is the Topic
                            .addColumn("payload", "BLOB NOT NULL")              // this is the bytes of the message
                            .addColumn("crc", "INTEGER NULL")                   // CRC
                            .addColumn("signature", "TEXT NULL")                // message signature
                            .addColumn("algorithmId", "INTEGER NULL REFERENCES algorithms(_id)") // signing algorithm
                            .addColumn("tokenId", "INTEGER NOT NULL REFERENCES tokens(_id)")  // access token
                            .addColumn("retriesLeft", "INTEGER NULL DEFAULT (10)")      // number of retries left if retriable
                            .addColumn("retryAfter", "DATETIME NULL")
                            .addColumn("status", "INTEGER NULL")                // response code for the message
                            .addColumn("description", "TEXT NULL")             // response description
                            .addColumn("dispatchBy", "DATETIME NULL")
                            .addColumn("expiration", "DATETIME NULL")           // Expiration time of this message in epoch seconds
                            .addColumn("app", "TEXT NOT NULL DEFAULT 'unknown'");
                    break;

                case DATABASE_VERSION_RETRIES:
                    sqlTable = new SQLTable(OUTBOX_TABLE_NAME)
                            .addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                            .addColumn("topic", "TEXT NOT NULL")                // this is the Topic
                            .addColumn("payload", "BLOB NOT NULL")              // this is the bytes of the message
                            .addColumn("crc", "INTEGER NULL")                   // CRC
                            .addColumn("signature", "TEXT NULL")                // message signature
                            .addColumn("algorithmId", "INTEGER NULL REFERENCES algorithms(_id)") // signing algorithm
                            .addColumn("tokenId", "INTEGER NOT NULL REFERENCES tokens(_id)")  // access token
                            .addColumn("retryAfter", "DATETIME NULL")
                            .addColumn("retries", "INTEGER NOT NULL DEFAULT (0)")   // number of retries so far, used for exponential back off
                            .addColumn("status", "INTEGER NULL")                // response code for the message
                            .addColumn("description", "TEXT NULL")             // response description
                            .addColumn("dispatchBy", "DATETIME NULL")
                            .addColumn("expiration", "DATETIME NULL")           // Expiration time of this message in epoch seconds
                            .addColumn("app", "TEXT NOT NULL DEFAULT 'unknown'");
                    break;

                default:
                    // Only versions 1 to 4 have a table shape; any other value throws.
                    throw new IllegalStateException("Unable to create database version" + version);
            }

            return sqlTable;
        }
    }

    /**
     * Returns a new OdotMessageSigner for the given signing service, account and token.
     * Tests can override this to stub out signing.
     */
    OdotMessageSigner getMessageSigner(final IRequestAuthenticationMethod mSigningService, final Account amazonAccount, final String accessToken) {
        return new OdotMessageSigner(mSigningService, amazonAccount, accessToken);
    }

    /**
     * Provides access to a started instance of the DBHelper.
     */
    DBHelper getDBHelper() {
        return mDBHelper;
    }
}
