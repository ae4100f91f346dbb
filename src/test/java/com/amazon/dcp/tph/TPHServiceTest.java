/*
 * Runs TPHService against a LoopbackPushHost on a local port, reached through host and port
 * settings, with device type and serial overridden so the HELLO line is predictable. The first
 * test starts the service, waits for the sticky state broadcast to report keep-alive and checks
 * the handshake line. It then has the host request a phone-home and follows the chain: the service
 * starts TPHClientServiceForDCP, which starts a messaging pull tagged PullReasonTPH, with metrics
 * and a sticky phone-home broadcast checked along the way. The second test checks that Wi-Fi
 * coming up starts TPH only after three seconds; tearDown ends every TPHClient before closing the
 * host.
 */
package com.amazon.dcp.tph;

import static com.amazon.dcp.messaging.MessagingTestSupport.nextStartedService;
import static com.amazon.dcp.messaging.MessagingTestSupport.setting;
import static com.amazon.dcp.messaging.MessagingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.amazon.dcp.messaging.MessagingTestSupport;
import com.amazon.dcp.metrics.InMemoryMetricsCollector;
import com.amazon.dcp.metrics.MetricsCollectorHolder;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import pushhost.LoopbackPushHost;

@RunWith(RobolectricTestRunner.class)
public class TPHServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private LoopbackPushHost mHost;
    private TPHService mService;

    @Before
    public void setUp() throws Exception {
        mHost = new LoopbackPushHost(1);
        setting("com.amazon.dcp.tph.host", "127.0.0.1");
        setting("com.amazon.dcp.tph.port", String.valueOf(mHost.getPort()));
        // Device type and serial read by the service; both appear in the HELLO line checked below.
        ShadowSystemProperties.override("ro.product.device_type", "ATESTTYPE");
        ShadowSystemProperties.override("ro.serialno", "SERIAL42");
        // Set up before any service runs, so the handshake and phone-home metrics are recorded.
        TPHMetrics.init(mApp);
    }

    @After
    public void tearDown() {
        // mImpl can be null when the test never started the service, as in the Wi-Fi test.
        if (mService != null && mService.mImpl != null) {
            for (TPHClient client : mService.mImpl.getTPHClients().values()) {
                client.end();
            }
        }
        mHost.close();
    }

    private String sticky(String action, String extra) {
        // With a null receiver, registerReceiver only returns the current sticky broadcast for the
        // action.
        Intent intent = mApp.registerReceiver(null, new IntentFilter(action));
        // Null when no sticky broadcast has been sent yet.
        return intent == null ? null : intent.getStringExtra(extra);
    }

    /** Our own client shakes hands, keeps alive, and a phone-home request starts a TPH-tagged todo pull. */
    @Test
    public void sessionWithPushHostPhonesHomeIntoTodoPull() throws Exception {
        mService = Robolectric.buildService(TPHService.class, new Intent(TPHService.TPH_START_SERVICE)).create().get();
        // create() alone does not deliver a start command, so it is called explicitly with the
        // start action.
        mService.onStartCommand(new Intent(TPHService.TPH_START_SERVICE), 0, 1);

        // Polls until the sticky state reads keep-alive, the state reached after the handshake.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "TPHSessionStateKeepAlive".equals(sticky("com.amazon.dcp.tph.TPHStatusStateChange",
                        "com.amazon.dcp.tph.EXTRA_TPH_STATE"));
            }
        });
        // The received line is the failure message; it must start with protocol, device type and
        // serial.
        assertTrue(mHost.received().get(0), mHost.received().get(0).startsWith("TPH1 HELLO ATESTTYPE SERIAL42 "));

        mHost.requestPhoneHome();
        Intent phoneHome = nextStartedService();
        // The phone-home request starts the DCP client service with the phone-home action.
        assertEquals(TPHClientServiceForDCP.class.getName(), phoneHome.getComponent().getClassName());
        assertEquals("com.amazon.dcp.tph.action.TPH_PHONE_HOME", phoneHome.getAction());
        assertEquals("ATESTTYPE", sticky("com.amazon.dcp.tph.TPHStatusPhoneHome", "com.amazon.dcp.tph.EXTRA_DEVICE_TYPE"));
        String metrics = ((InMemoryMetricsCollector) MetricsCollectorHolder.getInstance(mApp)).getMetricEvents().toString();
        // Both the handshake-completed and phone-home events must appear in the metrics
        // collector's events.
        assertTrue(metrics, metrics.contains(":TphHandshakeHasCompleted:") && metrics.contains(":TphPhoneHome:"));

        // Runs the captured phone-home intent through the client service to see what it starts
        // next.
        Robolectric.buildService(TPHClientServiceForDCP.class, phoneHome).create().startCommand(0, 1);
        Intent pull = nextStartedService();
        assertEquals("com.amazon.dcp.messaging.action.PROCESS_SERVER_MESSAGES", pull.getAction());
        // The pull is tagged with the TPH reason.
        assertEquals("PullReasonTPH", pull.getStringExtra("com.amazon.dcp.messaging.PULL_REASON"));
    }

    /** Wi-Fi coming up restarts TPH after a 3 s quiet time. */
    @Test
    public void wifiUpRestartsTphAfterDebounce() throws Exception {
        MessagingTestSupport.wifi(true);
        // The listener is called directly with Wi-Fi reported up, not through a real broadcast.
        new TPHService.WifiStateChangeListener().onReceive(mApp, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Nothing starts right away.
        assertNull(shadowOf(mApp).getNextStartedService());
        // Advancing the main looper clock by three seconds runs the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(TPHService.TPH_START_SERVICE, shadowOf(mApp).getNextStartedService().getAction());
    }
}
