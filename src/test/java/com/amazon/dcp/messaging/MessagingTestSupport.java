package com.amazon.dcp.messaging;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.amazon.dcp.settings.SettingsCache;
import com.amazon.dcp.settings.SettingsContract;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared by the messaging and TPH tests: settings, waiting for background work, catching broadcasts. */
public final class MessagingTestSupport {
    private MessagingTestSupport() {
    }

    public static void setting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("namespace", SettingsContract.DEVICE_GLOBAL_NAMESPACE);
        values.put("key", key);
        values.put("value", value);
        RuntimeEnvironment.getApplication().getContentResolver().insert(SettingsContract.VALUES_CONTENT_URI, values);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsCache.getInstance().waitForPendingSync();
    }

    /** Makes the active network a connected Wi-Fi network, or none. */
    public static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper until the call gives a non-null, non-false value (20 s at most). */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        fail("Timed out waiting");
        return null;
    }

    /** Collects the broadcasts of an action sent from now on. */
    public static List<Intent> catchBroadcasts(String action) {
        final List<Intent> caught = new CopyOnWriteArrayList<Intent>();
        RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                caught.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_EXPORTED);
        return caught;
    }

    /** The next started service intent with this action (others are skipped), once there is one. */
    public static Intent nextStartedService(final String action) throws Exception {
        return waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                    if (action.equals(i.getAction())) {
                        return i;
                    }
                }
                return null;
            }
        });
    }

    /** The next started service intent, once there is one. */
    public static Intent nextStartedService() throws Exception {
        return waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            }
        });
    }
}
