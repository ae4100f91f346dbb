/*
 * Buffers the whole body, then at the end reads Retry-After and, for a 2xx status, the per-message
 * results into a PostMessagesResponse. It relies on beginParse having supplied the headers before
 * internalEndParse runs.
 */
package com.DraroRa.Messaging;

import com.DraroRa.Common.ParseError;
import com.DraroRa.Common.WebResponseHeaders;
import com.DraroRa.Common.WebResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the outbound-message service's answer. A 2xx body is
 * {"results":[{"id":"1f","retry":false,"retryDelay":0,"status":1,"description":"..."}]}; any
 * other status gives a response with no per-message results, carrying the Retry-After header.
 */
public class PostMessagesResponseParser extends WebResponseParser<PostMessagesResponse> {
    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
    private PostMessagesResponse mResponse;

    public PostMessagesResponseParser() {
        super(PostMessagesResponseParser.class.getName());
    }

    @Override
    public PostMessagesResponse getParsedResponse() {
        return mResponse;
    }

    @Override
    protected void internalParseBodyChunk(byte[] body, long length) {
        // Chunks are only collected here; nothing is parsed until the end, because the JSON needs
        // the whole text.
        mBody.write(body, 0, (int) length);
    }

    @Override
    protected void internalEndParse() {
        WebResponseHeaders headers = getWebResponseHeaders();
        String retryAfter = null;
        for (int i = 0; i < headers.getNumHeaders(); i++) {
            // The name is matched ignoring case. If the header repeats, the last value wins.
            if ("Retry-After".equalsIgnoreCase(headers.getHeaderName(i))) {
                retryAfter = headers.getHeaderValue(i);
            }
        }
        List<MessageResponse> results = new ArrayList<MessageResponse>();
        long status = headers.getStatusCode();
        // For a non-2xx status the body is ignored. For example, 503 with Retry-After: 120 gives
        // (503, "120", no results).
        if (status >= 200 && status < 300) {
            try {
                JSONArray array = new JSONObject(new String(mBody.toByteArray(), StandardCharsets.UTF_8))
                        .getJSONArray("results");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject result = array.getJSONObject(i);
                    // Only id is required. A result without an id, a missing results array, or
                    // text that is not JSON fails the whole parse and leaves mResponse null. For
                    // example, {"id":"1f"} gives retry false, delay 0, status 0 and an empty
                    // description.
                    results.add(new MessageResponse(result.getString("id"), result.optBoolean("retry"),
                            result.optLong("retryDelay"), result.optLong("status"), result.optString("description")));
                }
            } catch (JSONException e) {
                setParseError(ParseError.ParseErrorMalformedBody);
                return;
            }
        }
        mResponse = new PostMessagesResponse(status, retryAfter, results);
    }
}
