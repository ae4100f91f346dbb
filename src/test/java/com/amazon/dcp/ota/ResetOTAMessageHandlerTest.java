/*
 * Covers both ways a reset to-do item, type OTA with action RST, reaches ResetOTAMessageHandler.
 * Handling the message must remove every queued download and reply succeeded. The removed-message
 * intent must instead clear the app's own data and kill its process.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.dcp.messaging.AndroidTodoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowProcess;

import peers.device.Device;

@RunWith(RobolectricTestRunner.class)
public class ResetOTAMessageHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void resetCommandRemovesEveryDownloadAndRepliesSucceeded() throws Exception {
        Device.register(app);
        IAmazonDownloadManager downloads = (IAmazonDownloadManager) app.getSystemService("amazon_download");
        // Two downloads, one limited to Wi-Fi, so the reset is shown to remove downloads whatever
        // their network restriction.
        downloads.enqueue(downloads.createRequest(Uri.parse("http://127.0.0.1:1/a.zip")));
        downloads.enqueue(downloads.createRequest(Uri.parse("http://127.0.0.1:1/b.apk")).setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_WIFI));
        AndroidTodoItem item = new AndroidTodoItem();
        item.setType("OTA");
        item.setAction("RST");
        // canHandleTodoItem is static, so the type and action match is checked apart from any
        // handler instance.
        assertEquals(true, ResetOTAMessageHandler.canHandleTodoItem(item));

        new ResetOTAMessageHandler().onReceive(app, new Intent("com.amazon.dcp.messaging.actions.HANDLE_MESSAGE")
                .putExtra("com.amazon.dcp.messaging.AMAZON_TODO_ITEM", item)
                .putExtra("com.amazon.dcp.messaging.MESSAGE_HANDLED_INTENT", new Intent("test.HANDLED")));

        assertEquals("MessageResultSucceeded", OTAUpdateMessageHandlerTest.reply(app));
        // The OTA downloads (the device's download service) are rows of the platform's downloads too.
        assertFalse(downloads.createQuery().runQuery().moveToFirst());
    }

    @Test
    public void removedResetCommandClearsTheAppDataAndEndsItsProcess() {
        AndroidTodoItem item = new AndroidTodoItem();
        item.setType("OTA");
        item.setAction("RST");

        // No reply intent is attached for a removal, so only the side effects are checked.
        new ResetOTAMessageHandler().onReceive(app, new Intent("com.amazon.dcp.messaging.actions.MESSAGE_REMOVED")
                .putExtra("com.amazon.dcp.messaging.AMAZON_TODO_ITEM", item));

        assertEquals(app.getPackageName(),
                ((ShadowApplicationPackageManager) Shadow.extract(app.getPackageManager()))
                .getClearedApplicationUserDataPackages().get(0));
        // The handler kills the current process id, which Robolectric records instead of ending
        // the test run.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
