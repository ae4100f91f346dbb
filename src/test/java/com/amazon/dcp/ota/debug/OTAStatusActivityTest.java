/*
 * Tests the OTA debug dashboard end to end. A status message is inserted into OTAStatusProvider
 * before the activity is built. The activity's three-entry spinner swaps what fills fragmentArea:
 * entry 0 holds a list that is empty here, entry 1 holds the status messages with a Clear button,
 * and entry 2 holds buttons that post test notifications. The main looper is idled after each
 * change so the swapped content and provider updates are in place before the asserts run.
 */
package com.amazon.dcp.ota.debug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazon.dcp.R;
import com.amazon.dcp.ota.OTAStatusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The OTA dashboard: manifests, the status messages of the status provider, the notification tests. */
@RunWith(RobolectricTestRunner.class)
public class OTAStatusActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void dashboardShowsStatusMessagesAndSendsTestNotifications() throws Exception {
        ContentValues message = new ContentValues();
        message.put("otaMessage", "sideload verification failed");
        // The message is inserted before the activity exists, so entry 1 has to read it back from
        // the provider rather than receive it from a live update.
        mApp.getContentResolver().insert(OTAStatusProvider.CONTENT_URI, message);

        OTAStatusActivity activity = Robolectric.buildActivity(OTAStatusActivity.class).setup().get();
        LinearLayout area = (LinearLayout) activity.findViewById(R.id.fragmentArea);
        // The first spinner entry fills the area with a list whose adapter has no rows in this
        // setup.
        assertEquals(0, ((ListView) area.getChildAt(0)).getAdapter().getCount());

        Spinner spinner = (Spinner) activity.findViewById(R.id.OTAStatusActivityViewSpinner);
        assertEquals(3, spinner.getCount());
        spinner.setSelection(1);
        ListView messages = null;
        // The message list may only appear after later main-looper work. The loop idles up to 500
        // times at 10 ms each and stops as soon as the view is found.
        for (int i = 0; i < 500 && messages == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            messages = (ListView) area.findViewById(R.id.messageListView);
        }
        assertEquals(1, messages.getAdapter().getCount());
        // Row 0 of the adapter must show the inserted otaMessage text in its otaMessageText view.
        assertEquals("sideload verification failed", ((TextView) messages.getAdapter().getView(0, null, messages)
                .findViewById(R.id.otaMessageText)).getText().toString());

        // "Clear", confirmed, empties the status messages.
        area.findViewById(R.id.clearMessageButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog's positive button clears the messages. The looper is idled first
        // so the clear has reached the provider before it is queried.
        shadowOf(Looper.getMainLooper()).idle();
        Cursor rows = mApp.getContentResolver().query(OTAStatusProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();

        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Each button posts one notification, and the count of two shows the notifications do not
        // replace each other.
        activity.findViewById(R.id.testDownloadPausedNotification).performClick();
        activity.findViewById(R.id.testOsUpdateReadyToInstallNotification).performClick();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
    }
}
