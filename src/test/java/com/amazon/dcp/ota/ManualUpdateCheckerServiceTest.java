/*
 * Drives ManualUpdateCheckerService against a loopback web server that answers POST
 * /software/inventory. setUp points the service URL at the server, registers a credential service
 * peer, adds an owner account and sets its country of residence. check runs onHandleIntent on a
 * worker thread while pumping the main looper, since signing binds a service. The tests cover a
 * successful answer, a 429 throttle, a failed scheduled check and a check without an account,
 * reading the next check time from OTAUpdateChecker's preferences and the alarm the service arms.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;

import java.util.List;

import loopback.LoopbackWebServer;
import peers.CredentialServicePeer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update check from its start, against the update service on the loopback server. */
@RunWith(RobolectricTestRunner.class)
public class ManualUpdateCheckerServiceTest {
    /**
     * One OS offer at version code 200, Wi-Fi only, forced, installOrder 1; availableUpdates holds
     * an array of offer arrays.
     */
    private static final String ANSWER = "{\"availableUpdates\":[[{\"softwareComponent\":{\"softwareComponentId\":"
            + "\"com.amazon.os\",\"softwareComponentType\":\"OS\"},\"targetSoftwareComponentVersionCode\":200,"
            + "\"targetSoftwareComponentVersionName\":\"2.0\",\"url\":\"http://127.0.0.1:9/os.zip\","
            + "\"deliveryRestrictions\":{\"allowedTransport\":\"WIFI\"},\"force\":true,\"installOrder\":1}]]}";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test, created in setUp and closed in tearDown.
     */
    private LoopbackWebServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new LoopbackWebServer();
        // An empty path gives the server's base URL, so the service posts to /software/inventory
        // on it.
        SideloadTestFiles.setting("ota.update_service_url", mServer.url(""));
        new CredentialServicePeer().register();
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("owner", "com.amazon.account"));
        // Country of residence DE for account owner, which the request must carry as
        // countryOfResidence.
        CustomerAttributeStore.put("owner", "COR", "DE");
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /** Runs the check off the main thread (signing binds a service), serving the main looper meanwhile. */
    private long check(final String action) throws InterruptedException {
        // Time before the check, the lower bound for any next check time computed during it.
        long before = System.currentTimeMillis();
        final ManualUpdateCheckerService service = Robolectric.buildService(ManualUpdateCheckerService.class).create().get();
        Thread worker = new Thread() {
            @Override
            public void run() {
                service.onHandleIntent(new Intent(action).setClass(mApp, ManualUpdateCheckerService.class));
            }
        };
        worker.start();
        // Idles the main looper every 10 ms while the worker runs, so the binds and posted
        // callbacks it waits on get delivered; a plain join would block them.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        // A last idle delivers anything the worker posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
        return before;
    }

    private long nextCheckTime() {
        // The key holds the current build number, so the stored time is per build; -1 means none
        // is stored.
        return mApp.getSharedPreferences("com.amazon.dcp.ota.OTAUpdateChecker", Context.MODE_PRIVATE)
                .getLong("next_check_time_millis_" + new DeviceInfo().getBuildNumber(), -1);
    }

    @Test
    public void offeredUpdatesAreStoredAndTheServerSetsTheNextCheck() throws Exception {
        // X-ADP-Call-After of 3600 seconds should put the next check one hour ahead.
        mServer.respond("POST", "/software/inventory", 200, ANSWER, "X-ADP-Call-After", "3600");
        long before = check(null);

        JSONObject request = new JSONObject(mServer.lastRequest().bodyString());
        // The request asks for OS components first, then APPLICATION.
        assertEquals("[\"OS\",\"APPLICATION\"]", request.getJSONArray("softwareComponentTypes").toString());
        assertEquals("DE", request.getString("countryOfResidence"));
        assertEquals("com.amazon.os", request.getJSONArray("inventory").getJSONObject(0).getString("softwareComponentId"));
        // The token from the credential peer must go out in the x-adp-token header.
        assertEquals(CredentialServicePeer.TOKEN, mServer.lastRequest().header("x-adp-token"));

        List<UpdateManifest> manifests = new PendingUpdatesDb(mApp).getManifests();
        assertEquals(1, manifests.size());
        Update update = manifests.get(0).getUpdates().get(0);
        assertEquals(UpdateType.OS, update.getUpdateType());
        assertEquals(200, update.getPackageVersionCode());
        Intent started;
        // Stops at the first PROCESS_UPDATES start, or at null when none is left.
        while ((started = shadowOf(mApp).getNextStartedService()) != null
                && !OTAService.ACTION_PROCESS_UPDATES.equals(started.getAction())) {
            // skips the binds to the credential service
        }
        assertEquals(OTAService.class.getName(), started.getComponent().getClassName());

        long next = nextCheckTime();
        // 3600 s is 3600000 ms, added to the times before and after the check, because the exact
        // moment the service computed it is unknown.
        assertTrue(next >= before + 3600000L && next <= System.currentTimeMillis() + 3600000L);
        // The NEXT_CHECK_TIME_CHANGED broadcast arms the scheduled check for that time.
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        assertEquals(next, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void throttledCheckStoresNothingAndWaitsOutTheThrottle() throws Exception {
        // 429 with Retry-After of 120 seconds should put the next check 120000 ms out.
        mServer.respond("POST", "/software/inventory", 429, "slow down", "Retry-After", "120");
        long before = check(null);

        assertTrue(new PendingUpdatesDb(mApp).getManifests().isEmpty());
        long next = nextCheckTime();
        assertTrue(next >= before + 120000L && next <= System.currentTimeMillis() + 120000L);
    }

    @Test
    public void failedScheduledCheckArmsTheAlarmAtTheStoredNextCheck() throws Exception {
        mServer.respond("POST", "/software/inventory", 500, "down");
        // The scheduled-check action; the server answers 500.
        check(ManualUpdateCheckerService.ACTION_SCHEDULED_CHECK);

        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // The next check lands more than 18 × 3600000 ms, that is 18 hours, ahead.
        assertTrue(nextCheckTime() > System.currentTimeMillis() + 18 * 3600000L);
        // The alarm is armed for exactly the stored time.
        assertEquals(nextCheckTime(), shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void checkWithoutAnAccountRetriesOnceAndSendsNothing() throws Exception {
        shadowOf(AccountManager.get(mApp)).removeAllAccounts();
        // A 1 ms wait keeps the missing-credentials retry short.
        SideloadTestFiles.setting("ota.sleep_time_millis_between_missing_credentials_retries", "1");
        mServer.respond("POST", "/software/inventory", 200, ANSWER);
        check(null);

        // Without an account no request reaches the server, nothing is stored and no next check
        // time is written.
        assertTrue(mServer.requests().isEmpty());
        assertTrue(new PendingUpdatesDb(mApp).getManifests().isEmpty());
        assertEquals(-1, nextCheckTime());
    }
}
