package com.amazon.dcp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.DraroRa.Common.HttpVerb;
import com.DraroRa.Common.ParseError;
import com.DraroRa.Common.WebRequest;
import com.DraroRa.DCP.Authentication.HttpHeaderWebResponseParser;
import com.DraroRa.DCP.Authentication.IAmazonWebserviceCallListener;
import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.dcp.sso.AuthenticationMethodFactory;
import com.amazon.dcp.sso.AuthenticationType;
import com.amazon.dcp.sso.IRequestAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import loopback.LoopbackWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonWebserviceCallerTest {
    private LoopbackWebServer mServer;
    private final Outcome mOutcome = new Outcome();

    static class Outcome implements IAmazonWebserviceCallListener {
        String kind;
        Object value;
        Thread thread;
        final CountDownLatch done = new CountDownLatch(1);

        private void set(String k, Object v) {
            kind = k;
            value = v;
            thread = Thread.currentThread();
            done.countDown();
        }

        @Override public void onResponseComplete(Object response) { set("complete", response); }
        @Override public void onParseError(ParseError error) { set("parse", error); }
        @Override public void onNetworkFailure() { set("network", null); }
        @Override public void onAuthenticationFailed() { set("auth", null); }
    }

    @Before
    public void setUp() throws IOException {
        mServer = new LoopbackWebServer();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /** A signer standing in for the credential service: signs the body, or fails with the given exception. */
    private static AuthenticationMethodFactory signer(final IOException failure) {
        return new AuthenticationMethodFactory(RuntimeEnvironment.getApplication(), null) {
            @Override
            public AuthenticationMethod newAuthenticationMethod(String verb, AuthenticationType type) {
                return new AuthenticationMethod(RuntimeEnvironment.getApplication(), verb, null, type) {
                    @Override
                    protected Bundle getAuthenticationBundle(IRequestAdapter request) throws IOException {
                        if (failure != null) {
                            throw failure;
                        }
                        Bundle b = new Bundle();
                        b.putString("x-test-signature", request.getHttpVerb() + ":" + new String(request.getBody()));
                        return b;
                    }
                };
            }
        };
    }

    private WebRequest request(String path, boolean signed) {
        WebRequest request = new WebRequest();
        request.setUrl(mServer.url(path));
        request.setVerb(HttpVerb.HttpVerbPost);
        request.setAuthenticationRequired(signed);
        request.setHeader("Content-Type", "text/plain");
        request.setBody("head;");
        return request;
    }

    @Test
    public void successSendsSignedBodyWithExtraStreamAndReportsParsedResponse() {
        mServer.respond("POST", "/upload", 200, "done", "X-Reply", "1");
        GenericWebResponseParser parser = new GenericWebResponseParser();
        AmazonWebserviceCall call = new AmazonWebserviceCaller(signer(null)).createCall(request("/upload?k=v", true), parser, mOutcome);
        call.setExtraBodyStream(new ByteArrayInputStream("tail-not-sent".getBytes()), 4);
        call.call();

        assertEquals("complete", mOutcome.kind);
        assertEquals("done", new String((byte[]) mOutcome.value));
        assertEquals(200, parser.getWebResponseHeaders().getStatusCode());
        LoopbackWebServer.Request got = mServer.lastRequest();
        assertEquals("POST /upload?k=v", got.toString());
        assertEquals("head;tail", got.bodyString());
        assertEquals("POST:head;tail", got.header("x-test-signature"));
    }

    @Test
    public void errorStatusIsParseErrorForHeaderParser() {
        mServer.respond("POST", "/metrics", 500, "oops");
        new AmazonWebserviceCaller(null).createCall(request("/metrics", true), new HttpHeaderWebResponseParser(), mOutcome).call();
        assertEquals("parse", mOutcome.kind);
        assertEquals(ParseError.ParseErrorHttpError, mOutcome.value);
        assertEquals(null, mServer.lastRequest().header("x-test-signature"));
    }

    @Test
    public void signingFailureAndRefusedAuthenticationReportAuthFailure() {
        new AmazonWebserviceCaller(signer(new IOException("no credentials"))).createCall(request("/x", true),
                new GenericWebResponseParser(), mOutcome).call();
        assertEquals("auth", mOutcome.kind);
        assertTrue(mServer.requests().isEmpty());

        mServer.respond("*", "/x", 401, "");
        Outcome second = new Outcome();
        new AmazonWebserviceCaller(signer(null)).createCall(request("/x", true), new GenericWebResponseParser(), second).call();
        assertEquals("auth", second.kind);
    }

    @Test
    public void unreachableHostIsNetworkFailure() throws IOException {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        WebRequest request = request("/", false);
        request.setUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");
        new AmazonWebserviceCaller(null).createCall(request, new GenericWebResponseParser(), mOutcome).call();
        assertEquals("network", mOutcome.kind);
    }

    @Test
    public void asyncCallerReportsOnAWorkerThread() throws InterruptedException {
        mServer.respond("GET", "/todo", 200, "<items/>");
        WebRequest request = request("/todo", false);
        request.setVerb(HttpVerb.HttpVerbGet);
        new AsyncAmazonWebserviceCaller(RuntimeEnvironment.getApplication(), null)
                .createCall(request, new GenericWebResponseParser(), mOutcome).call();
        assertTrue(mOutcome.done.await(10, TimeUnit.SECONDS));
        assertEquals("<items/>", new String((byte[]) mOutcome.value));
        assertNotSame(Thread.currentThread(), mOutcome.thread);
    }
}
