/*
 * Tests the account property service through its binder. setDeviceName posts to the rename URL
 * served by the loopback server; the name in the reply, not the one asked for, is what gets
 * returned, stored and broadcast, and a refusal in the reply comes back as an error code. setUp
 * points the rename_device_url setting at the server, registers the credential peer whose token
 * the request must carry and adds the account before creating the service. A third test sends the
 * account-added broadcast and expects the service's change broadcast carrying the stored device
 * name.
 */
package com.amazon.dcp.sso;

import static com.amazon.dcp.sso.SsoHosts.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import loopback.LoopbackWebServer;
import peers.CredentialServicePeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonAccountPropertyServiceTest {
    private static final Account ACCOUNT = new Account("device-1", "com.amazon.account");
    private static final String DEVICE_NAME = "com.amazon.dcp.sso.property.devicename";
    /**
     * Action of the broadcast the service sends when a property changes; the device name travels
     * as an extra under DEVICE_NAME.
     */
    private static final String CHANGED = "com.amazon.dcp.sso.action.AmazonAccountPropertyService.property.changed";

    private final LinkedBlockingQueue<Bundle> mAnswers = new LinkedBlockingQueue<Bundle>();
    private LoopbackWebServer mServer;
    private IAmazonAccountProperty mService;

    /**
     * Queues results and errors alike; an error becomes a bundle with "onError" and "message".
     */
    private final IAmazonAccountPropertyResponse mResponse = new IAmazonAccountPropertyResponse.Stub() {
        @Override public void onResult(Bundle result) { mAnswers.add(result); }
        @Override public void onError(int code, String message) {
            Bundle error = new Bundle();
            error.putInt("onError", code);
            error.putString("message", message);
            mAnswers.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = new LoopbackWebServer();
        // Set before the service is built, so the rename request goes to the loopback server.
        SsoHosts.setting("rename_device_url", mServer.url("/rename"));
        new CredentialServicePeer().register();
        // The account the properties are stored on, with no password and no user data.
        AccountManager.get(app()).addAccountExplicitly(ACCOUNT, null, null);
        AmazonAccountPropertyService service = Robolectric.buildService(AmazonAccountPropertyService.class).create().get();
        mService = IAmazonAccountProperty.Stub.asInterface(service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    @Test
    public void setDeviceNameRenamesThroughServiceStoresAndBroadcasts() throws Exception {
        // The reply's name "Den 2" differs from the requested "Den", so the checks show the
        // service keeps the server's answer.
        mServer.respond("POST", "/rename", 200, "<response><deviceName>Den 2</deviceName></response>");
        mService.setDeviceName("Den", mResponse);
        assertEquals("Den 2", SsoHosts.await(mAnswers).getString(DEVICE_NAME));
        // A synchronous read that returns the stored name.
        assertEquals("Den 2", mService.getDeviceName());
        // The request body carries the requested name, not the one from the reply.
        assertTrue(mServer.lastRequest().bodyString().contains("<deviceName>Den</deviceName>"));
        assertEquals(CredentialServicePeer.TOKEN, mServer.lastRequest().header("x-adp-token"));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Only the most recent broadcast is checked; earlier ones in the list are ignored.
        Intent changed = sent.get(sent.size() - 1);
        assertEquals(CHANGED, changed.getAction());
        assertEquals("Den 2", changed.getStringExtra(DEVICE_NAME));
    }

    @Test
    public void renameTheServiceRefusesComesBackAsThatError() throws Exception {
        // A reply whose error type is AlreadyUsed.
        mServer.respond("POST", "/rename", 200, "<response><error><type>AlreadyUsed</type></error></response>");
        mService.setDeviceName("Taken", mResponse);
        Bundle error = SsoHosts.await(mAnswers);
        // The error code is the value of DeviceRenameError.NAME_ALREADY_USED, and the message is
        // the constant's name.
        assertEquals(AccountConstants.DeviceRenameError.NAME_ALREADY_USED.value(), error.getInt("onError"));
        assertEquals("NAME_ALREADY_USED", error.getString("message"));
    }

    @Test
    public void accountChangeIsRebroadcastWithTheProperties() {
        AccountManager.get(app()).setUserData(ACCOUNT, DEVICE_NAME, "Hall");
        // Sent requiring the account-changed permission, so only receivers holding it get the
        // broadcast.
        app().sendBroadcast(new Intent("com.amazon.dcp.sso.action.account.added"), "com.amazon.dcp.sso.permission.account.changed");
        // Idling delivers the broadcast and runs what the service posts in response.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Intent changed = sent.get(sent.size() - 1);
        assertEquals(CHANGED, changed.getAction());
        assertEquals("Hall", changed.getStringExtra(DEVICE_NAME));
    }
}
