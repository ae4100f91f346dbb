/*
 * Drives the account authenticator through its IAccountAuthenticator binder the way the platform
 * would. A registrar service and, in some tests, sub-authenticator services are registered in the
 * Robolectric package manager, and a loopback web server answers token exchanges. Every call
 * reports through mResponse, which puts results and errors into one queue, and answer() pumps the
 * main looper until one arrives; each call is paired with one answer() so queued answers line up
 * with their calls. Most tests first add the account through the device-secret path, which makes
 * registration the registrar's first recorded call, then exercise tokens, credential updates,
 * removal or errors.
 */
package com.amazon.dcp.sso;

import static com.amazon.dcp.sso.SsoHosts.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import loopback.LoopbackWebServer;
import peers.CredentialServicePeer;
import peers.sso.StandInAccountRegistrar;
import peers.sso.StandInSubAuthenticator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorTest {
    private static final String TYPE = "com.amazon.account";
    /**
     * Serves both as the user-data key under which the registrar reports the device token and as
     * the token type passed to getAuthToken and updateCredentials.
     */
    private static final String DEVICE_TOKEN = "com.amazon.dcp.sso.token.device.adptoken";
    private static final String TOKEN_TYPE = "com.amazon.test.token";
    /**
     * The tests expect the authenticator to create an account named "device-1", so this value must
     * match for the AccountManager lookups and equality checks to hold.
     */
    private static final Account ACCOUNT = new Account("device-1", TYPE);

    /**
     * Its userData is what registration copies into the account, and its calls list records each
     * request in order; tests index it, with calls.get(1) being the first request after
     * registration.
     */
    private final StandInAccountRegistrar mRegistrar = new StandInAccountRegistrar();
    /**
     * One queue for every answer; a blocking queue because answers can be added from the
     * addAccount worker thread while the test thread polls.
     */
    private final LinkedBlockingQueue<Bundle> mAnswers = new LinkedBlockingQueue<Bundle>();
    private LoopbackWebServer mServer;
    private IAccountAuthenticator mAuthenticator;

    /** Collects the authenticator's answers; an error arrives as {onError: code, message}. */
    private final IAccountAuthenticatorResponse mResponse = new IAccountAuthenticatorResponse.Stub() {
        // Each result is queued as it comes; onRequestContinued below queues nothing, so a
        // continued request never counts as an answer.
        @Override public void onResult(Bundle result) { mAnswers.add(result); }
        @Override public void onRequestContinued() { }
        @Override public void onError(int code, String message) {
            Bundle error = new Bundle();
            // Tests read "onError" to get the error code and "message" for its text; a plain
            // result is told apart by looking for the keys they expect.
            error.putInt("onError", code);
            error.putString("message", message);
            mAnswers.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Gives the app the same signature that SsoHosts puts on every package it installs, so the
        // app and the installed peers match.
        SsoHosts.signApp();
        // The system's AccountManager is the authenticator's caller and holds this permission.
        shadowOf(app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        mServer = new LoopbackWebServer();
        // Preset registrar data: the tests expect the device name to appear in the account in
        // plain form and the token only in encrypted form.
        mRegistrar.userData.putString(DEVICE_TOKEN, "secret-adp");
        mRegistrar.userData.putString("com.amazon.dcp.sso.property.devicename", "Kitchen");
        // Null metadata; binding to this component yields mRegistrar itself, so its recorded calls
        // are visible to the test.
        SsoHosts.installService("com.amazon.registrar", "peers.sso.StandInAccountRegistrar",
                "com.amazon.dcp.sso.action.AmazonAccountRegistrar", null, mRegistrar);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        // create() runs the service's setup; onBind with the authenticator intent then returns its
        // binder.
        AccountAuthenticatorService service = Robolectric.buildService(AccountAuthenticatorService.class, bind).create().get();
        // In the same process asInterface returns the local stub, so each call runs on the calling
        // thread, not on a binder thread.
        mAuthenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    private Bundle answer() throws InterruptedException {
        // Fails with an AssertionError if nothing is queued within about 20 seconds.
        return SsoHosts.await(mAnswers);
    }

    /**
     * Actions of every broadcast sent so far in this test, in send order; tests only check
     * membership.
     */
    private static List<String> broadcastActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * The platform calls addAccount on a binder thread and passes on what it returns; the
     * authenticator waits for its queued request, so the first answer is the outcome.
     */
    private Bundle addAccount(final String authTokenType, final Bundle options) throws Exception {
        // Runs on its own thread because the call does not return until its request finishes,
        // while answer() on the test thread keeps the main looper moving.
        new Thread() {
            @Override public void run() {
                try {
                    mAuthenticator.addAccount(mResponse, TYPE, authTokenType, null, options);
                } catch (RemoteException e) {
                    // Made unchecked only to leave run(); nothing is queued then, so answer()
                    // times out.
                    throw new RuntimeException(e);
                }
            }
        }.start();
        // The value addAccount returns is dropped; the outcome the test sees is the first answer
        // queued through mResponse.
        return answer();
    }

    private Bundle addThroughRegistrar() throws Exception {
        Bundle options = new Bundle();
        // This flag selects the path that registers through mRegistrar; without options the tests
        // get back a sign-in activity intent instead.
        options.putBoolean("com.amazon.dcp.sso.AddAccountUsingDeviceSecret", true);
        // A null token type, so only the account is added and no token is requested.
        return addAccount(null, options);
    }

    /** A sub-authenticator for the token type; the package broadcast makes the authenticator rescan. */
    private ComponentName installSubAuthenticator(String tokenType, boolean dms, StandInSubAuthenticator binder)
            throws Exception {
        // Metadata naming the token type this sub-authenticator serves and whether it is a DMS
        // type.
        Bundle meta = new Bundle();
        meta.putString("com.amazon.dcp.sso.tokentypes", tokenType);
        meta.putBoolean("com.amazon.dcp.sso.dms", dms);
        // Always installed as com.amazon.subauth; binder may be null, as in the DMS and
        // unbindable-service tests.
        ComponentName sub = SsoHosts.installService("com.amazon.subauth", "peers.sso.StandInSubAuthenticator",
                "com.amazon.dcp.sso.AccountSubAuthenticator", meta, binder);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.amazon.subauth")));
        // Idling delivers the package broadcast now, so the rescan is finished before the test's
        // first getAuthToken.
        shadowOf(Looper.getMainLooper()).idle();
        return sub;
    }

    @Test
    public void addAccountRegistersThroughRegistrarStoresEncryptedTokensAndBroadcasts() throws Exception {
        Bundle added = addThroughRegistrar();
        assertEquals("device-1", added.getString(AccountManager.KEY_ACCOUNT_NAME));
        AccountManager am = AccountManager.get(app());
        assertEquals("Kitchen", am.getUserData(ACCOUNT, "com.amazon.dcp.sso.property.devicename"));
        String stored = am.getUserData(ACCOUNT, DEVICE_TOKEN);
        // The stored user data must differ from the registrar's plaintext token.
        assertNotEquals("secret-adp", stored);
        // Decrypting with an encryptor bound to this account must give back the registrar's token.
        assertEquals("secret-adp", new AccountTokenEncryptor(am, ACCOUNT).decryptToken(stored));
        assertTrue(broadcastActions().contains("com.amazon.dcp.sso.action.account.added"));
        assertTrue(broadcastActions().contains("com.amazon.dcp.sso.action.AmazonAccountPropertyService.property.changed"));

        // Registered already: the device-secret shortcut answers without the registrar.
        assertEquals("device-1", addThroughRegistrar().getString(AccountManager.KEY_ACCOUNT_NAME));
        // Only one registrar call in total, the registration from the first add.
        assertEquals(1, mRegistrar.calls.size());

        mAuthenticator.getAuthToken(mResponse, ACCOUNT, DEVICE_TOKEN, new Bundle());
        // Asking for the device token returns the stored value as it is, still in its encrypted
        // form.
        assertEquals(stored, answer().getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void addAccountWithoutOptionsAnswersWithTheSignInActivity() throws Exception {
        // Both packages answer the AddAccount action; the test expects the com.amazon.signin
        // activity even though the other one is installed first.
        SsoHosts.installActivity("com.amazon.registerclient", "peers.RegisterClientSignIn", "com.amazon.dcp.sso.AddAccount");
        SsoHosts.installActivity("com.amazon.signin", "peers.SignIn", "com.amazon.dcp.sso.AddAccount");
        Intent intent = addAccount("some.token", null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(new ComponentName("com.amazon.signin", "peers.SignIn"), intent.getComponent());
        // The requested token type is carried into the sign-in intent as an extra.
        assertEquals("some.token", intent.getStringExtra("com.amazon.dcp.sso.addAccountParameters.authTokenType"));
    }

    @Test
    public void getAuthTokenGoesThroughSubAuthenticatorAndSignedTokenExchange() throws Exception {
        addThroughRegistrar();
        // The exchange endpoint answers every POST with "tok-123".
        mServer.respond("POST", "/exchange", 200, "tok-123");
        // Registers the credential service whose TOKEN the exchange request must carry as
        // x-adp-token.
        new CredentialServicePeer().register();
        // This sub-authenticator is handed the exchange URL; the headers checked below show how
        // the request reaches the server.
        installSubAuthenticator(TOKEN_TYPE, false, new StandInSubAuthenticator(mServer.url("/exchange")));

        mAuthenticator.getAuthToken(mResponse, ACCOUNT, TOKEN_TYPE, new Bundle());
        Bundle token = answer();
        AccountManagerWrapper amw = AccountManagerWrapper.get(app());
        // The returned token is encrypted and has to be decrypted through AccountManagerWrapper's
        // encryptor for the account.
        assertEquals("tok-123", amw.getTokenEncryptor(ACCOUNT).decryptToken(token.getString(AccountManager.KEY_AUTHTOKEN)));
        // The plaintext token is also kept under the token type, readable through
        // peekProtectedToken.
        assertEquals("tok-123", amw.peekProtectedToken(ACCOUNT, TOKEN_TYPE));
        LoopbackWebServer.Request exchange = mServer.lastRequest();
        assertEquals(TOKEN_TYPE, exchange.header("x-token-type"));
        assertEquals(CredentialServicePeer.TOKEN, exchange.header("x-adp-token"));
    }

    @Test
    public void dmsTokenTypeIsExchangedInProcessAndKept() throws Exception {
        addThroughRegistrar();
        // Points the in-process DMS exchange at the loopback server through the settings provider.
        SsoHosts.setting("dms_token_exchange_url", mServer.url("/dms"));
        mServer.respond("POST", "/dms", 200, "dms-tok");
        new CredentialServicePeer().register();
        // Null binder: a DMS type is exchanged in process, so the sub-authenticator is never
        // bound.
        installSubAuthenticator("com.amazon.dms.token", true, null);

        AccountManagerWrapper amw = AccountManagerWrapper.get(app());
        // Asks twice; both answers must decrypt to "dms-tok".
        for (int i = 0; i < 2; i++) {
            mAuthenticator.getAuthToken(mResponse, ACCOUNT, "com.amazon.dms.token", new Bundle());
            assertEquals("dms-tok", amw.getTokenEncryptor(ACCOUNT).decryptToken(answer().getString(AccountManager.KEY_AUTHTOKEN)));
        }
        // Only one request reaches the server, so the second answer comes from the kept token.
        assertEquals(1, mServer.requests().size());
        // The exchange request is form-encoded with the token type only.
        assertEquals("token_type=com.amazon.dms.token", mServer.lastRequest().bodyString());
    }

    /** A sub-authenticator that calls back for an account no longer registered is told authentication failed. */
    @Test
    public void credentialsCallForAnAccountNoLongerRegisteredFails() throws Exception {
        final List<String> calls = new ArrayList<String>();
        // A dynamic proxy records the name of each callback method called and returns null, which
        // fits only void callback methods.
        IWebserviceCallback callback = (IWebserviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IWebserviceCallback.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // ACCOUNT is never added in this test, so the helper works for an account that is not
        // registered; headers and body are empty.
        new SubAuthenticatorHelper(app(), AccountManagerWrapper.get(app()), ACCOUNT).callGetCredentialsWebservice(
                Uri.parse(mServer.url("/exchange")), "POST", new HashMap<String, String>(), new byte[0], callback);
        // Exactly one callback, onAuthenticationFailed.
        assertEquals("[onAuthenticationFailed]", calls.toString());
        // The failure is decided before any request reaches the server.
        assertTrue(mServer.requests().isEmpty());
    }

    @Test
    public void unreachableSubAuthenticatorAnswersEveryQueuedRequest() throws Exception {
        addThroughRegistrar();
        // Binding to the sub-authenticator now fails, so every request routed to it has to be
        // answered with an error.
        shadowOf(app()).declareComponentUnbindable(installSubAuthenticator(TOKEN_TYPE, false, null));

        mAuthenticator.getAuthToken(mResponse, ACCOUNT, TOKEN_TYPE, new Bundle());
        // The first request is answered with the remote-exception code.
        assertEquals(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, answer().getInt("onError"));
        mAuthenticator.getAuthToken(mResponse, ACCOUNT, TOKEN_TYPE, new Bundle());
        // A later request gets the same error, not a hang.
        assertEquals(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, answer().getInt("onError"));
    }

    @Test
    public void updateCredentialsOfDeviceTokenStoresRegistrarAnswer() throws Exception {
        addThroughRegistrar();
        // Changing the registrar's token before the update shows the answer comes from a fresh
        // registrar call.
        mRegistrar.userData.putString(DEVICE_TOKEN, "renewed-adp");
        mAuthenticator.updateCredentials(mResponse, ACCOUNT, DEVICE_TOKEN, null);
        Bundle updated = answer();
        AccountManager am = AccountManager.get(app());
        assertEquals("renewed-adp",
                new AccountTokenEncryptor(am, ACCOUNT).decryptToken(updated.getString(AccountManager.KEY_AUTHTOKEN)));
        // The registrar's second call is the update for device-1, right after registration.
        assertEquals("updateCredentials device-1", mRegistrar.calls.get(1));
    }

    @Test
    public void removalDeregistersAndBroadcasts() throws Exception {
        addThroughRegistrar();
        mAuthenticator.getAccountRemovalAllowed(mResponse, ACCOUNT);
        // Removal is allowed only after the registrar's deregister call is recorded below.
        assertTrue(answer().getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals("deregister device-1", mRegistrar.calls.get(1));
        assertTrue(broadcastActions().contains("com.amazon.dcp.sso.action.account.removed"));
    }

    @Test
    public void unsupportedOperationsAndUnknownTokenTypesAreErrors() throws Exception {
        mAuthenticator.editProperties(mResponse, TYPE);
        Bundle error = answer();
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, error.getInt("onError"));
        // The message names the unsupported operation.
        assertEquals("Unsupported account authenticator operation: editProperties", error.getString("message"));
        // With no sign-in activity installed, adding an account fails; the error comes back as the bundle.
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, addAccount(null, null).getInt(AccountManager.KEY_ERROR_CODE));

        // Only after adding does the account exist, so the bad-arguments error below comes from
        // the unknown token type.
        addThroughRegistrar();
        mAuthenticator.getAuthToken(mResponse, ACCOUNT, "com.amazon.unknown.token", new Bundle());
        // No sub-authenticator serves this type, so the answer is a bad-arguments error.
        assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS, answer().getInt("onError"));
    }

    /** With a token type, the account is first added through the registrar, on the same queue, before its token is asked for. */
    @Test
    public void addAccountWithATokenTypeAddsTheAccountFirst() throws Exception {
        Bundle options = new Bundle();
        options.putBoolean("com.amazon.dcp.sso.AddAccountUsingDeviceSecret", true);
        // Asks for the device token while adding, on the device-secret path.
        addAccount(DEVICE_TOKEN, options);
        // The registrar is called once, for registration only; the token comes without another
        // registrar call.
        assertEquals("[register]", String.valueOf(mRegistrar.calls));
        // The account exists afterwards with the expected name and type.
        assertEquals(ACCOUNT, AccountManager.get(app()).getAccountsByType(TYPE)[0]);
    }
}
