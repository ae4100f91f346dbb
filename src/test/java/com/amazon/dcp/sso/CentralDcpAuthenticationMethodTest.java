/*
 * Checks that when the credential service answers a parameters request with an error, the OAuth
 * authentication method built by AuthenticationMethodFactory throws NoCredentialsException
 * carrying the service's message. The peer is overridden to return error code 2 for every request,
 * and the method runs on a worker thread while SsoHosts.await pumps the main looper and waits for
 * the failure.
 */
package com.amazon.dcp.sso;

import static com.amazon.dcp.sso.SsoHosts.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.net.Uri;

import com.amazon.identity.auth.request.NoCredentialsException;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import peers.CredentialServicePeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CentralDcpAuthenticationMethodTest {

    /**
     * A minimal GET to a loopback URI with no headers and an empty body; the overridden peer
     * ignores the request's contents.
     */
    private static final IRequestAdapter REQUEST = new IRequestAdapter() {
        @Override public Uri getUri() { return Uri.parse("http://127.0.0.1/x"); }
        @Override public String getHttpVerb() { return "GET"; }
        @Override public Map<String, String> getHeaders() { return Collections.emptyMap(); }
        @Override public byte[] getBody() { return new byte[0]; }
    };

    @Test
    public void credentialServiceWithoutCredentialsGivesNoCredentialsException() throws Exception {
        new CredentialServicePeer() {
            @Override
            public ReturnValueOrError getAuthenticationParametersForRequest(String authenticationType, String accountType,
                    String accountName, Uri uri, String httpVerb, Map<String, String> headers, byte[] body) {
                // Error code 2 with a message; the test expects the message to reach the exception
                // unchanged.
                return new ReturnValueOrError(2, "no device credentials");
            }
        }.register();
        final AuthenticationMethod method = new AuthenticationMethodFactory(app(), new Account("d", "com.amazon.account"))
                .newAuthenticationMethod("GET", AuthenticationType.OAuth);
        final LinkedBlockingQueue<Exception> failures = new LinkedBlockingQueue<Exception>();
        // Runs off the test thread because the call blocks, while await keeps the main looper
        // moving meanwhile.
        new Thread() {
            @Override public void run() {
                try {
                    method.getParametersForRequest(REQUEST);
                } catch (Exception e) {
                    // Only a thrown exception is queued; if the call returns normally the queue
                    // stays empty and await fails after about 20 seconds.
                    failures.add(e);
                }
            }
        }.start();
        Exception failure = SsoHosts.await(failures);
        assertTrue(failure instanceof NoCredentialsException);
        assertEquals("no device credentials", failure.getMessage());
    }
}
