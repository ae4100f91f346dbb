package com.amazon.dcp.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.amazon.dcp.messaging.MessagingHelper;
import com.amazon.dcp.messaging.Response;

import loopback.LoopbackWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DynamicConfigMessageHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands a todo item to the service the manifest declares for the topic; returns the response sent. */
    private Response handle(String topicAction, String itemAction, String text) {
        // The action follows the pattern com.amazon.dcp.messaging.topic.V1.<topic>.SCFG, and the
        // payload is a single item element with the given action and text.
        Intent intent = new Intent("com.amazon.dcp.messaging.topic.V1." + topicAction + ".SCFG")
                .setPackage(app.getPackageName())
                .putExtra("com.amazon.dcp.messaging.MESSAGE_ID", "m1")
                .putExtra("com.amazon.dcp.messaging.MESSAGE_PAYLOAD",
                        ("<item action=\"" + itemAction + "\" type=\"SCFG\">" + text + "</item>").getBytes());
        assertEquals(DynamicConfigMessageHandler.class.getName(),
                app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        ServiceRunner.run(DynamicConfigMessageHandler.class, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(MessagingHelper.ACTION_RESPOND, last.getAction());
        // The response must be the last broadcast, use ACTION_RESPOND, and echo the message ID m1.
        Response response = Response.deseralize(last);
        assertEquals("m1", response.getId());
        return response;
    }

    @Test
    public void setTopicAppliesTheConfigText() {
        // Applying -device-/battery_buffer=11 answers status 1, and after settling the reader
        // returns 11 instead of its default 5.
        Response response = handle("SET", "SET", "-device-/battery_buffer=11");
        assertEquals(1, response.getStatusCode());
        SettingsProviderTest.settle();
        assertEquals(11, new SettingInteger("battery_buffer", 5).getValue());
    }

    @Test
    public void emptySetItemIsAnsweredWithNothingToSet() {
        // An empty SET item still answers status 1.
        assertEquals(1, handle("SET", "SET", "").getStatusCode());
    }

    @Test
    public void downloadTopicRunsTheCloudUpdate() throws Exception {
        LoopbackWebServer server = new LoopbackWebServer();
        try {
            server.respond("GET", "/settings.txt", 200, "-device-/battery_buffer=12");
            // The download reads from the loopback server, so the URL setting is pointed there
            // first, and the server is closed in finally even if an assert fails.
            CloudSettingsUpdateIntentServiceTest.pointSettingsUrlAt(app, server);
            assertEquals(1, handle("DOWNLOAD", "DOWNLOAD", "").getStatusCode());
            SettingsProviderTest.settle();
            assertEquals(12, new SettingInteger("battery_buffer", 5).getValue());
        } finally {
            server.close();
        }
    }

    @Test
    public void otherTopicGetsUnrecognized() {
        // The topic is SET but the item action is OTHER, which gets status 101.
        assertEquals(101, handle("SET", "OTHER", "x").getStatusCode());
    }
}
