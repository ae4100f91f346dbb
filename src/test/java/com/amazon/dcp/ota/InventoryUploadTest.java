/*
 * Checks the UPLOAD_INVENTORY action of OTAService, called through protectedOnHandleIntent on the
 * test thread. The first upload queues a message on topic OTA.inventory whose JSON payload has
 * source dcp and a non-empty inventory array, then starts FLUSH_MESSAGES for this package. A
 * second unforced upload with nothing changed starts no service.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InventoryUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void upload(boolean force) {
        Intent intent = new Intent("com.amazon.dcp.ota.action.UPLOAD_INVENTORY").setPackage(app.getPackageName())
                .putExtra("com.amazon.dcp.ota.EXTRA_FORCE_UPLOAD", force);
        // protectedOnHandleIntent runs on the calling thread, so the service starts it makes are
        // already queued when it returns.
        Robolectric.buildService(OTAService.class, intent).create().get().protectedOnHandleIntent(intent);
    }

    @Test
    public void changedInventoryIsQueuedAndFlushedOnce() throws Exception {
        upload(false);

        Intent queued = shadowOf(app).getNextStartedService();
        assertEquals("com.amazon.dcp.messaging.action.QUEUE_MESSAGE", queued.getAction());
        assertEquals("OTA.inventory", queued.getStringExtra("com.amazon.dcp.messaging.extras.TOPIC"));
        // The payload bytes are UTF-8 JSON.
        JSONObject inventory = new JSONObject(new String(queued.getByteArrayExtra("com.amazon.dcp.messaging.extras.PAYLOAD"), "UTF-8"));
        assertEquals("dcp", inventory.getString("source"));
        assertTrue(inventory.getJSONArray("inventory").length() > 0);
        // The flush is the start right after the queue request, so the two are made in that order.
        Intent flush = shadowOf(app).getNextStartedService();
        assertEquals("com.amazon.dcp.messaging.action.FLUSH_MESSAGES", flush.getAction());
        assertEquals(app.getPackageName(), flush.getPackage());

        // With force false and an unchanged inventory, nothing is queued or flushed.
        upload(false);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
