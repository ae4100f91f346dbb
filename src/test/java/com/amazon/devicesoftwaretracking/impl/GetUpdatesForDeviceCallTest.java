/*
 * Exercises GetUpdatesForDeviceCall with a Dispatcher that carries each call over HTTP to the
 * loopback server, at a path named after the call class, using OTACallMetadata.GET_UPDATES to
 * encode the request and decode the reply. The single test checks a successful round trip field by
 * field, that an InvalidArgumentException thrown by the dispatcher reaches the caller unchanged,
 * and that an undecodable reply surfaces as an InternalFailure whose cause is an IOException. Only
 * the synchronous dispatch is implemented; the other three dispatch methods throw
 * UnsupportedOperationException.
 */
package com.amazon.devicesoftwaretracking.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.coral.client.Dispatcher;
import com.amazon.coral.envelope.Envelope;
import com.amazon.coral.service.Call;
import com.amazon.coral.service.InternalFailure;
import com.amazon.dcp.ota.OTACallMetadata;
import com.amazon.devicesoftwaretracking.DeviceGetUpdatesQueryInput;
import com.amazon.devicesoftwaretracking.GetUpdateContainer;
import com.amazon.devicesoftwaretracking.InvalidArgumentException;
import com.amazon.devicesoftwaretracking.Inventory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Future;

import loopback.LoopbackWebServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A call class dispatching through a Dispatcher that carries the call to the loopback server. */
@RunWith(RobolectricTestRunner.class)
public class GetUpdatesForDeviceCallTest {
    private LoopbackWebServer mServer;

    /** Posts the input, encoded as the app encodes the update request, to the operation (the call class's name); 400 is an invalid argument. */
    private final Dispatcher mHttp = new Dispatcher() {
        @Override
        public Object dispatch(Call call, Object[] input) throws Throwable {
            // For this call the path is "/GetUpdatesForDeviceCall", matching the routes the test
            // registers with respond().
            HttpURLConnection c = (HttpURLConnection) new URL(mServer.url("/" + call.getClass().getSimpleName()))
                    .openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Only the first input argument is encoded and sent.
            c.getOutputStream().write(OTACallMetadata.GET_UPDATES.encodeRequest(input[0]));
            // Checked before reading the body, because getInputStream throws an IOException for
            // error statuses.
            if (c.getResponseCode() == 400) {
                throw new InvalidArgumentException("refused");
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Copies the reply one byte at a time until read returns -1.
                for (int b; (b = in.read()) >= 0; ) {
                    body.write(b);
                }
                // With the "not json" reply decoding fails here; the test expects that to reach
                // the caller as an InternalFailure whose cause is an IOException.
                return OTACallMetadata.GET_UPDATES.decodeResponse(body.toByteArray());
            }
        }

        @Override
        public Envelope dispatchEnvelope(Call call, Object[] input) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Future dispatchAsync(Call call, Object[] input) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Future<Envelope> dispatchEnvelopeAsync(Call call, Object[] input) {
            throw new UnsupportedOperationException();
        }
    };

    @Before
    public void setUp() throws IOException {
        mServer = new LoopbackWebServer();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    @Test
    public void callReturnsTheTypedAnswerAndMapsFailures() throws Exception {
        GetUpdatesForDeviceCall call = new GetUpdatesForDeviceCall(mHttp);
        DeviceGetUpdatesQueryInput input = new DeviceGetUpdatesQueryInput();
        input.setBuildDimensions(Collections.singletonMap("deviceType", "example-device"));
        Inventory item = new Inventory();
        item.setSoftwareComponentId("com.example.app");
        item.setSoftwareComponentVersionCode(7L);
        input.setInventory(Collections.singletonList(item));
        // The reply lists one empty element, so the decoded container holds exactly one available
        // update.
        mServer.respond("POST", "/GetUpdatesForDeviceCall", 200, "{\"availableUpdates\":[[]]}");
        GetUpdateContainer answer = call.call(input);
        assertEquals(1, answer.getAvailableUpdates().size());
        // The request body is JSON; the checks below show each input field arrives under its own
        // name.
        JSONObject sent = new JSONObject(mServer.lastRequest().bodyString());
        assertEquals("example-device", sent.getJSONObject("buildDimensions").getString("deviceType"));
        assertEquals("com.example.app", sent.getJSONArray("inventory").getJSONObject(0).getString("softwareComponentId"));
        // The version code is compared as a long, so 7 means 7L.
        assertEquals(7, sent.getJSONArray("inventory").getJSONObject(0).getLong("softwareComponentVersionCode"));

        // Replaces the route so the next call gets 400, which the dispatcher turns into
        // InvalidArgumentException.
        mServer.respond("POST", "/GetUpdatesForDeviceCall", 400, "bad");
        try {
            call.call(input);
            fail();
        } catch (InvalidArgumentException expected) {
            // modelled service errors pass through as they are
        }

        // A 200 reply whose body cannot be decoded.
        mServer.respond("POST", "/GetUpdatesForDeviceCall", 200, "not json");
        try {
            call.call(input);
            fail();
        } catch (InternalFailure e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }
}
