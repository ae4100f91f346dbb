package com.amazon.dcp.messaging;

import static com.amazon.dcp.messaging.MessagingTestSupport.catchBroadcasts;
import static com.amazon.dcp.messaging.MessagingTestSupport.nextStartedService;
import static com.amazon.dcp.messaging.MessagingTestSupport.setting;
import static com.amazon.dcp.messaging.MessagingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.PowerManager;

import com.DraroRa.Messaging.MessageResult;
import com.amazon.dcp.ota.OTAUpdateMessageHandler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import loopback.LoopbackWebServer;
import peers.CredentialServicePeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * Created in setUp and closed in tearDown for every test, so queued responses and recorded
     * requests never carry over between tests.
     */
    private LoopbackWebServer mTodo;

    @Before
    public void setUp() throws Exception {
        mTodo = new LoopbackWebServer();
        setting("com.amazon.dcp.messaging.todo_service_url", mTodo.url("/todo"));
        new CredentialServicePeer().register();
        MessagingTestSupport.wifi(true);
    }

    @After
    public void tearDown() {
        mTodo.close();
    }

    private List<Intent> pull(String requestId, String pullReason) {
        // Registered before the service starts, so an early FINISHED broadcast is not missed.
        List<Intent> finished = catchBroadcasts(MessagingService.SERVICE_FINISHED_ACTION);
        Intent start = new Intent(MessagingService.PROCESS_MESSAGES_ACTION)
                .putExtra(MessagingService.KEY_REQUEST_ID, requestId)
                .putExtra(MessagingService.EXTRA_PROCESS_MESSAGES_PULL_REASON, pullReason);
        Robolectric.buildService(MessagingService.class, start).create().startCommand(0, 1);
        return finished;
    }

    private static void awaitOne(final List<Intent> finished) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finished.size() == 1;
            }
        });
    }

    /** The SPH item goes to SPHService, whose answer removes it at the service and ends the run. */
    @Test
    public void pullHandsItemToTopicServiceAndRemovesItWhenHandled() throws Exception {
        // The schedule is entity-escaped so it travels as the item's text instead of as child
        // elements of the item.
        String schedule = "&lt;sph_schedule&gt;&lt;phone_home time=\"2000000000\"/&gt;&lt;/sph_schedule&gt;";
        // Two items: a SET for the SPHS topic with key k1, and a DO of a type that no service
        // takes, so the routed path and the unrecognized path are both exercised.
        mTodo.respond("GET", "/todo/getItems", 200, "<response><next_pull_time>3600</next_pull_time><items>"
                + "<item action=\"SET\" type=\"SPHS\" key=\"k1\">" + schedule + "</item>"
                + "<item action=\"DO\" type=\"NOBODY\"/></items></response>");
        // This one removeItem reply answers both removal calls the test expects below.
        mTodo.respond("GET", "/todo/removeItem", 200, "<response><status>SUCCESS</status></response>");
        List<Intent> finished = pull("req-1", "PullReasonManualSync");

        // The topic action is V1, the action and the type joined by dots; the message ID adds the
        // key, giving V1.SET.SPHS.k1.
        Intent toSph = nextStartedService("com.amazon.dcp.messaging.topic.V1.SET.SPHS");
        assertEquals(SPHService.class.getName(), toSph.getComponent().getClassName());
        assertEquals("V1.SET.SPHS.k1", toSph.getStringExtra("com.amazon.dcp.messaging.MESSAGE_ID"));
        // SPHService has to be run by hand here, because Robolectric only records service starts
        // and the item's answer comes from this run.
        Robolectric.buildService(SPHService.class, toSph).create().startCommand(0, 1);

        awaitOne(finished);
        assertEquals("req-1", finished.get(0).getStringExtra(MessagingService.KEY_REQUEST_ID));
        List<LoopbackWebServer.Request> requests = mTodo.requests();
        // One getItems call and two removeItem calls.
        assertEquals(3, requests.size());
        // The pull reason goes on the query without its PullReason prefix, so PullReasonManualSync
        // becomes reason=ManualSync.
        assertTrue(requests.get(0).path, requests.get(0).path.startsWith("/todo/getItems?reason=ManualSync"));
        // The token from the credential peer must be sent in the x-adp-token header.
        assertEquals(CredentialServicePeer.TOKEN, requests.get(0).header("x-adp-token"));
        // the item no service takes is Unrecognized and removed too
        assertEquals("[/todo/removeItem?action=DO&type=NOBODY&result=MessageResultUnrecognized, "
                + "/todo/removeItem?action=SET&type=SPHS&key=k1&result=MessageResultSucceeded]",
                String.valueOf(Arrays.asList(requests.get(1).path, requests.get(2).path)));
    }

    /** A failing todo service still ends the run with FINISHED; nothing is removed. */
    @Test
    public void serverErrorEndsRunWithoutRemovingAnything() throws Exception {
        // The status is 200 but the body is an error element instead of a response, so the failure
        // lies in the content, not in the HTTP status.
        mTodo.respond("GET", "/todo/getItems", 200, "<error>busy</error>");
        List<Intent> finished = pull("req-2", null);
        awaitOne(finished);
        assertEquals("req-2", finished.get(0).getStringExtra(MessagingService.KEY_REQUEST_ID));
        // Only the getItems call was made, so no removeItem was sent.
        assertEquals(1, mTodo.requests().size());
        // With no pull reason extra, the query reports reason=Scheduled.
        assertTrue(mTodo.requests().get(0).path.startsWith("/todo/getItems?reason=Scheduled"));
    }

    /** An OTA item goes to the in-app handler explicitly; its v1 "Failed" reply keeps the item at the service. */
    @Test
    public void otaItemGoesToInAppHandlerAndFailedReplyKeepsIt() throws Exception {
        mTodo.respond("GET", "/todo/getItems", 200,
                "<response><items><item action=\"GET\" type=\"OTA\" key=\"u1\" url=\"http://127.0.0.1/u\"/></items></response>");
        List<Intent> finished = pull("req-3", "PullReasonTPH");

        // BEFORE_PROCESSING reaches the handler through an explicit component, ahead of
        // HANDLE_MESSAGE.
        Intent before = nextStartedService("com.amazon.dcp.messaging.actions.BEFORE_PROCESSING");
        assertEquals(OTAUpdateMessageHandler.class.getName(), before.getComponent().getClassName());
        Intent handle = nextStartedService("com.amazon.dcp.messaging.actions.HANDLE_MESSAGE");
        MessageHandlerHelper helper = new MessageHandlerHelper(OTAUpdateMessageHandler.TODO_ITEM_FILTER, handle);
        assertEquals(MessageHandlerHelper.IntentType.HandleMessage, helper.getIntentType());
        assertEquals("u1", helper.getTodoItem().getKey());
        assertEquals("http://127.0.0.1/u", helper.getTodoItem().getURL());
        helper.performMessageHandledCallback(RuntimeEnvironment.getApplication(), MessageResult.MessageResultFailed);

        awaitOne(finished);
        assertEquals(1, mTodo.requests().size());
        // AFTER_PROCESSING comes once the run is over, again sent to the handler by explicit
        // component.
        assertEquals(OTAUpdateMessageHandler.class.getName(),
                nextStartedService("com.amazon.dcp.messaging.actions.AFTER_PROCESSING").getComponent().getClassName());
    }

    /**
     * Answers a pending OTA item as failed, which lets the current run finish without a removal.
     */
    private static void answerFailed(Intent handle) {
        new MessageHandlerHelper(OTAUpdateMessageHandler.TODO_ITEM_FILTER, handle)
                .performMessageHandledCallback(RuntimeEnvironment.getApplication(), MessageResult.MessageResultFailed);
    }

    /** A pull that comes during a run leaves the run its wake lock, and runs next under a wake lock of its own. */
    @Test
    public void pullDuringARunKeepsTheWakeLockAndRunsNext() throws Exception {
        mTodo.respond("GET", "/todo/getItems", 200,
                "<response><items><item action=\"GET\" type=\"OTA\" key=\"u1\"/></items></response>");
        final List<Intent> finished = catchBroadcasts(MessagingService.SERVICE_FINISHED_ACTION);
        // The service is driven through onHandleIntent on one instance rather than through
        // startCommand, so the second request arrives while the first item still waits for its
        // answer.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onHandleIntent(new Intent(MessagingService.PROCESS_MESSAGES_ACTION)
                .putExtra(MessagingService.KEY_REQUEST_ID, "req-4"));
        Intent handle = nextStartedService("com.amazon.dcp.messaging.actions.HANDLE_MESSAGE");
        // The wake lock taken for the first run.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();

        service.onHandleIntent(new Intent(MessagingService.PROCESS_MESSAGES_ACTION)
                .putExtra(MessagingService.KEY_REQUEST_ID, "req-5"));
        // The second request neither releases nor replaces the lock of the run still in progress.
        assertTrue(first.isHeld());

        answerFailed(handle);
        // Answering the first item ends run req-4, and run req-5 then sends its own
        // HANDLE_MESSAGE.
        handle = nextStartedService("com.amazon.dcp.messaging.actions.HANDLE_MESSAGE");
        // The second run holds a new wake lock object, not the first run's lock.
        assertNotSame(first, ShadowPowerManager.getLatestWakeLock());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        answerFailed(handle);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finished.size() == 2;
            }
        });
        // The second FINISHED broadcast carries req-5, so the queued request ran after req-4.
        assertEquals("req-5", finished.get(1).getStringExtra(MessagingService.KEY_REQUEST_ID));
    }
}
