/*
 * Drives OdotService through its outbox. A client call queues a message, a flush posts queued
 * messages to a local loopback server, and connectivity or boot changes cancel or rearm the flush
 * alarm. The tests read results straight from the MessagingStore.db tables, the alarm shadow or
 * the recorded HTTP request. They poll with waitFor because the work finishes off the calling
 * thread.
 */
package com.amazon.dcp.messaging;

import static com.amazon.dcp.messaging.MessagingTestSupport.catchBroadcasts;
import static com.amazon.dcp.messaging.MessagingTestSupport.nextStartedService;
import static com.amazon.dcp.messaging.MessagingTestSupport.setting;
import static com.amazon.dcp.messaging.MessagingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.Signature;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

import loopback.LoopbackWebServer;
import peers.CredentialServicePeer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class OdotServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private LoopbackWebServer mOutbound;
    private CredentialServicePeer mPeer;

    @Before
    public void setUp() throws Exception {
        mOutbound = new LoopbackWebServer();
        // The service takes its post target from this device-global setting, so every flush here
        // reaches mOutbound's /messages path.
        setting("com.amazon.dcp.messaging.odot_service_url", mOutbound.url("/messages"));
        // The signature check below verifies against this peer's key pair, and posted messages
        // must carry its TOKEN.
        mPeer = new CredentialServicePeer().register();
        MessagingTestSupport.wifi(true);
    }

    @After
    public void tearDown() {
        mOutbound.close();
    }

    /**
     * Each call builds and creates a new service instance and starts it with flags 0 and start id
     * 1, so a later call can only see what was stored outside the instance.
     */
    private void runOdot(Intent intent) {
        Robolectric.buildService(OdotService.class, intent).create().startCommand(0, 1);
    }

    /** Queues through the client call and returns the service's QUEUE_MESSAGE_RESPONSE. */
    private Intent queue(String topic, byte[] payload) throws Exception {
        // The receiver is registered before the queue call so a response sent while the service
        // runs is not missed.
        final List<Intent> responses = catchBroadcasts("com.amazon.dcp.messaging.action.QUEUE_MESSAGE_RESPONSE");
        // The helper starts a QUEUE_MESSAGE service intent rather than doing the work; the next
        // line picks that intent out of the started services and runs it.
        MessagingHelper.queueMessage(mApp, topic, payload, new ReplaceExistingOption());
        runOdot(nextStartedService("com.amazon.dcp.messaging.action.QUEUE_MESSAGE"));
        return waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                return responses.isEmpty() ? null : responses.get(0);
            }
        });
    }

    /**
     * CRC32 over the topic bytes, then the payload bytes, in the platform default charset, giving
     * a value from 0 to 2^32-1.
     */
    private static long crc(String topic, byte[] payload) {
        CRC32 crc = new CRC32();
        crc.update(topic.getBytes());
        crc.update(payload);
        return crc.getValue();
    }

    /** The queued row is signed by the credential service over id, topic, payload, CRC and token; a flush is armed. */
    @Test
    public void queuedMessageIsStoredSignedAndFlushScheduled() throws Exception {
        byte[] payload = "{\"inventory\":[]}".getBytes();
        Intent response = queue("OTA.inventory", payload);
        assertEquals("success", response.getStringExtra("com.amazon.dcp.messaging.extras.QUEUE_MESSAGE_RESPONSE"));
        // The first row in a fresh outbox gets id 1, which the signed text below begins with.
        assertEquals("1", response.getStringExtra("com.amazon.dcp.messaging.extras.QUEUE_MESSAGE_ID"));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath("MessagingStore.db").getPath(), null, 0);
        Cursor row = db.rawQuery("SELECT o.crc, o.signature, t.token, o.app FROM outbox o JOIN tokens t ON o.tokenId = t._id", null);
        assertTrue(row.moveToFirst());
        assertEquals(crc("OTA.inventory", payload), row.getLong(0));
        assertEquals(mApp.getPackageName(), row.getString(3));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(mPeer.keys.getPublic());
        // The signed bytes start with the id and topic run together as text, "1" then
        // "OTA.inventory", followed by the payload.
        verifier.update("1OTA.inventory".getBytes());
        verifier.update(payload);
        // The CRC goes in as four big-endian bytes (ByteBuffer's default order) of its low 32
        // bits; the cast keeps those bits even above the signed int range.
        verifier.update(ByteBuffer.allocate(4).putInt((int) row.getLong(0)).array());
        verifier.update(row.getString(2).getBytes());
        assertTrue(verifier.verify(Base64.decode(row.getString(1), Base64.DEFAULT)));
        row.close();
        db.close();

        // The earliest alarm still set must be the flush armed by the queue call.
        ShadowAlarmManager.ScheduledAlarm flush = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, flush.getType());
        assertTrue(flush.getTriggerAtMs() > SystemClock.elapsedRealtime());
        assertEquals(OdotService.ACTION_FLUSH_MESSAGES, shadowOf(flush.operation).getSavedIntent().getAction());
    }

    /** A flush posts the queued messages; answered ones are dropped, ones to retry get a retry time. */
    @Test
    public void flushPostsMessagesAndAppliesPerMessageResults() throws Exception {
        String payloadA = "a";
        // Tries "a", then "a0", "a1" and so on until the CRC exceeds 0x7FFFFFFF. A signed int
        // cannot hold such a value, so the crc comparison below checks the full unsigned number.
        for (int i = 0; crc("A", payloadA.getBytes()) <= 0x7FFFFFFFL; i++) {
            payloadA = "a" + i;
        }
        // Queued in this order, A gets id 1 and B gets id 2, matching the ids in the canned
        // response.
        queue("A", payloadA.getBytes());
        queue("B", "b".getBytes());
        // Result 1 is final, so its row should go; result 2 asks for a retry with status 500.
        mOutbound.respond("POST", "/messages", 200, "{\"results\":[{\"id\":\"1\",\"retry\":false,\"status\":1},"
                + "{\"id\":\"2\",\"retry\":true,\"retryDelay\":30,\"status\":500,\"description\":\"later\"}]}");

        runOdot(new Intent(OdotService.ACTION_FLUSH_MESSAGES));
        LoopbackWebServer.Request post = waitFor(new Callable<LoopbackWebServer.Request>() {
            @Override
            public LoopbackWebServer.Request call() {
                return mOutbound.lastRequest();
            }
        });
        JSONArray sent = new JSONObject(post.bodyString()).getJSONArray("messages");
        assertEquals(2, sent.length());
        // Each posted message must carry its payload as Base64, the unsigned crc of topic plus
        // decoded payload, and the peer's token.
        for (int i = 0; i < 2; i++) {
            JSONObject m = sent.getJSONObject(i);
            byte[] payload = Base64.decode(m.getString("payload"), Base64.DEFAULT);
            assertEquals(crc(m.getString("topic"), payload), m.getLong("crc"));
            assertEquals(CredentialServicePeer.TOKEN, m.getString("token"));
        }

        final SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath("MessagingStore.db").getPath(), null, 0);
        // Passes once row 2 is the only row, with one retry counted, status 500 and a retryAfter
        // set.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor c = db.rawQuery("SELECT _id, retries, status, retryAfter FROM outbox", null);
                try {
                    return c.getCount() == 1 && c.moveToFirst() && c.getLong(0) == 2 && c.getInt(1) == 1
                            && c.getInt(2) == 500 && !c.isNull(3);
                } finally {
                    c.close();
                }
            }
        });
        db.close();
    }

    /** Boot and connectivity changes reschedule the flush: no Wi-Fi cancels the alarm, Wi-Fi sets it again. */
    @Test
    public void scheduleFlushFollowsConnectivity() throws Exception {
        queue("T", "p".getBytes());
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        MessagingTestSupport.wifi(false);
        // The receiver is called directly; it starts a SCHEDULE_FLUSH service intent, which the
        // next line runs.
        new OdotService.ScheduleFlushReceiver().onReceive(mApp, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runOdot(nextStartedService("com.amazon.dcp.messaging.action.SCHEDULE_FLUSH"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alarms.peekNextScheduledAlarm() == null;
            }
        });

        MessagingTestSupport.wifi(true);
        new OdotService.ScheduleFlushReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runOdot(nextStartedService("com.amazon.dcp.messaging.action.SCHEDULE_FLUSH"));
        ShadowAlarmManager.ScheduledAlarm flush = waitFor(new Callable<ShadowAlarmManager.ScheduledAlarm>() {
            @Override
            public ShadowAlarmManager.ScheduledAlarm call() {
                return alarms.peekNextScheduledAlarm();
            }
        });
        // Exact equality holds only if the elapsed clock does not move between scheduling and this
        // check.
        assertEquals(SystemClock.elapsedRealtime() + 60000, flush.getTriggerAtMs());
    }

    /** A message that fails again waits longer: its backoff grows with its retries (row 10, sent as id "a"). */
    @Test
    public void repeatedFailureBacksOffLonger() throws Exception {
        queue("A", "1".getBytes());
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath("MessagingStore.db").getPath(), null, 0);
        // Moving the sequence to 9 makes B's row id 10, the first id whose hexadecimal text
        // differs from its decimal text.
        db.execSQL("UPDATE sqlite_sequence SET seq = 9 WHERE name = 'outbox'");
        queue("B", "2".getBytes());
        db.execSQL("DELETE FROM outbox WHERE _id = 1");
        // With retryDelay 0, any wait recorded below comes from the backoff, not from the server.
        mOutbound.respond("POST", "/messages", 200, "{\"results\":[{\"id\":\"a\",\"retry\":true,\"retryDelay\":0}]}");
        long[] waits = new long[2];
        for (final int round : new int[] {1, 2}) {
            // Clearing retryAfter makes the row due again, so round 2's flush posts it despite
            // round 1's wait.
            db.execSQL("UPDATE outbox SET retryAfter = NULL");
            runOdot(new Intent(OdotService.ACTION_FLUSH_MESSAGES));
            // Polls until retries equals this round's number, then takes retryAfter minus the
            // current time in seconds; a retryAfter 400 s ahead gives 400.
            waits[round - 1] = waitFor(new Callable<Long>() {
                @Override
                public Long call() {
                    Cursor c = db.rawQuery("SELECT retryAfter FROM outbox WHERE _id = 10 AND retries = ?",
                            new String[] {String.valueOf(round)});
                    try {
                        return c.moveToFirst() ? c.getLong(0) - System.currentTimeMillis() / 1000 : null;
                    } finally {
                        c.close();
                    }
                }
            });
        }
        db.close();
        // The gap between 390 and 420 means the test passes only if the second backoff is clearly
        // longer; on failure the message shows both waits.
        assertTrue(waits[0] + " then " + waits[1], waits[0] <= 390 && waits[1] >= 420);
    }
}
