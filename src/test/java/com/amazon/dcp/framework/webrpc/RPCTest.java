package com.amazon.dcp.framework.webrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Collections;

import loopback.LoopbackWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RPCTest {
    private static final RPC.Metadata TEXT = new RPC.Metadata() {
        @Override public String getContentType() { return "text/plain"; }
        @Override public byte[] encodeRequest(Object request) { return request.toString().getBytes(); }
        @Override public Object decodeResponse(byte[] body) { return new String(body); }
    };

    private LoopbackWebServer mServer;
    private RPC mRpc;

    @Before
    public void setUp() throws IOException {
        mServer = new LoopbackWebServer();
        mRpc = new RPC(mServer.url("/svc"), null);
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    @Test
    public void successKeepsHeaderNamesAsSent() throws IOException {
        mServer.respond("POST", "/svc/op", 200, "answer", "x-amzn-CallAfter", "3600");
        ExecutionResult<String> result = mRpc.makeRequest("/op", "question", TEXT, Collections.singletonMap("X-Extra", "1"));
        assertEquals("answer", result.getResponse());
        assertEquals("3600", result.getHeaders().get("x-amzn-CallAfter").get(0));
        assertEquals("question", mServer.lastRequest().bodyString());
        assertEquals("1", mServer.lastRequest().header("X-Extra"));
    }

    @Test
    public void throttledAnswerCarriesRetryAfterAndOtherErrorsAreIOExceptions() throws IOException {
        mServer.respond("POST", "/svc/op", 429, "slow down", "Retry-After", "30");
        try {
            mRpc.makeRequest("/op", "q", TEXT, null);
            fail();
        } catch (ServiceThrottlingException e) {
            assertEquals(30000, e.getTimeoutMillis());
        }
        mServer.respond("POST", "/svc/op", 500, "broken");
        try {
            mRpc.makeRequest("/op", "q", TEXT, null);
            fail();
        } catch (IOException e) {
            assertTrue(!(e instanceof ServiceThrottlingException) && e.getMessage().contains("500"));
        }
    }
}
