package com.amazon.dcp.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.amazon.dcp.metrics.UploadMetricsMessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteCommandMessageDispatcherTest {
    /** An upload-logs command is passed on, unchanged, to the metrics upload handler. */
    @Test
    public void uploadLogsCommandGoesToUploadHandler() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidTodoItem item = new AndroidTodoItem();
        item.setAction("UPLOAD");
        item.setType("LOGS");
        Intent intent = new Intent("com.amazon.dcp.messaging.actions.HANDLE_MESSAGE")
                .putExtra(TodoItemIntentSender.EXTRA_AMAZON_TODO_ITEM, item);
        // The receiver is called directly, so the started service can be read at once, with no
        // broadcast or looper run.
        new RemoteCommandMessageDispatcher().onReceive(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UploadMetricsMessageHandler.class.getName(), started.getComponent().getClassName());
        // The item comes back through its Parcelable extra, and its type LOGS shows it was passed
        // on.
        assertEquals("LOGS", ((AndroidTodoItem) started.getParcelableExtra(TodoItemIntentSender.EXTRA_AMAZON_TODO_ITEM)).getType());
    }
}
