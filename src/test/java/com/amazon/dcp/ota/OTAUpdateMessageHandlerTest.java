/*
 * Drives OTAUpdateMessageHandler with OTA GET to-do items. The title carries the manifest JSON and
 * the key is the manifest id. The handler's reply is read from the broadcast of the
 * MESSAGE_HANDLED_INTENT it was given. A valid manifest is stored, and the reply is withheld until
 * its update completes. An unreadable one gets a no-retry failure and stores nothing. reply is
 * shared with the reset handler test.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.amazon.dcp.messaging.AndroidTodoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OTAUpdateMessageHandlerTest {
    /**
     * One APPLICATION update, the same shape OtaTestSupport.manifest builds but without
     * forceInstall.
     */
    static final String MANIFEST = "{\"installItems\":[{\"installOrder\":1,\"packageName\":\"com.example.app\","
            + "\"packageVersionName\":\"2.0\",\"packageVersionCode\":2,\"installType\":\"APPLICATION\","
            + "\"url\":\"http://127.0.0.1:1/app.apk\"}]}";
    private final Application app = RuntimeEnvironment.getApplication();

    private void handle(String title, String key) {
        AndroidTodoItem item = new AndroidTodoItem();
        item.setType("OTA");
        item.setAction("GET");
        item.setTitle(title);
        item.setKey(key);
        Intent intent = new Intent("com.amazon.dcp.messaging.actions.HANDLE_MESSAGE")
                .putExtra("com.amazon.dcp.messaging.AMAZON_TODO_ITEM", item)
                .putExtra("com.amazon.dcp.messaging.MESSAGE_HANDLED_INTENT", new Intent("test.HANDLED"));
        // Building and creating the service runs its lifecycle; the intent is then handled
        // directly on the test thread.
        Robolectric.buildService(OTAUpdateMessageHandler.class, intent).create().get().protectedOnHandleIntent(intent);
    }

    /** The reply broadcast's result, waiting up to two seconds; null when none came. */
    static String reply(Application app) throws InterruptedException {
        // 100 rounds of idling plus a 20 ms sleep give about two seconds; the first broadcast with
        // the test.HANDLED action is returned, so a later reply to the same intent is not seen.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("test.HANDLED".equals(sent.getAction())) {
                    return sent.getStringExtra("com.amazon.dcp.messaging.todov1.MESSAGE_HANDLER_RESULT");
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void importedManifestRepliesSucceededOnceItsUpdatesComplete() throws Exception {
        handle(MANIFEST, "manifest-1");

        LegacyUpdateManifest manifest = new LegacyPendingUpdatesDb(app).getNonCompletedManifest("manifest-1");
        assertEquals("com.example.app", manifest.getUpdates().get(0).getPackageName());
        // Null here means no reply came within the wait while the update is still pending.
        assertNull(reply(app));

        // The success reply must follow this state change alone, with no further call into the
        // handler.
        manifest.getUpdates().get(0).changeState(UpdateState.Complete);
        assertEquals("MessageResultSucceeded", reply(app));
    }

    @Test
    public void unreadableManifestRepliesFailed() throws Exception {
        handle("not a manifest", "manifest-2");

        assertEquals("MessageResultFailedNoRetry", reply(app));
        assertEquals(0, new PendingUpdatesDb(app).getManifests().size());
    }
}
