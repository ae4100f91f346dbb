package com.amazon.dcp.framework.webrpc;

import com.DraroRa.Common.HttpVerb;
import com.DraroRa.Common.WebRequest;
import com.DraroRa.Common.WebResponseHeaders;
import com.amazon.dcp.framework.AmazonWebserviceCaller;
import com.amazon.dcp.framework.GenericWebResponseParser;
import com.amazon.dcp.framework.StringConversionHelpers;
import com.amazon.dcp.sso.AuthenticationMethodFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls one operation of a web service: POSTs the encoded request to base URL + path (signed through the
 * factory when one is given) and decodes a 2xx answer. A signing failure is an IOException whose cause is
 * what the signer threw; other answers become the exception errorFor gives.
 */
public class RPC {
    /** How one operation's request and answer look on the wire. */
    public interface Metadata {
        String getContentType();

        byte[] encodeRequest(Object request) throws IOException;

        Object decodeResponse(byte[] body) throws IOException;
    }

    private final String mBaseUrl;
    private final AuthenticationMethodFactory mSigner;

    public RPC(String baseUrl, AuthenticationMethodFactory signer) {
        mBaseUrl = baseUrl;
        mSigner = signer;
    }

    @SuppressWarnings("unchecked")
    public <T> ExecutionResult<T> makeRequest(String path, Object request, Metadata metadata,
            Map<String, String> extraHeaders) throws IOException {
        WebRequest webRequest = new WebRequest();
        webRequest.setUrl(mBaseUrl + path);
        webRequest.setVerb(HttpVerb.HttpVerbPost);
        webRequest.setAuthenticationRequired(mSigner != null);
        webRequest.setHeader("Content-Type", metadata.getContentType());
        if (extraHeaders != null) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                webRequest.setHeader(header.getKey(), header.getValue());
            }
        }
        byte[] body = metadata.encodeRequest(request);
        webRequest.setBody(body, body.length);

        GenericWebResponseParser parser = new GenericWebResponseParser();
        int status = new AmazonWebserviceCaller(mSigner).createCall(webRequest, parser, null).execute();
        WebResponseHeaders responseHeaders = parser.getWebResponseHeaders();
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        for (int i = 0; i < responseHeaders.getNumHeaders(); i++) {
            List<String> values = headers.get(responseHeaders.getHeaderName(i));
            if (values == null) {
                values = new ArrayList<String>();
                headers.put(responseHeaders.getHeaderName(i), values);
            }
            values.add(responseHeaders.getHeaderValue(i));
        }
        if (status >= 200 && status < 300) {
            return new ExecutionResult<T>((T) metadata.decodeResponse(parser.getParsedResponse()), headers);
        }
        throw errorFor(status, new String(parser.getParsedResponse(), StandardCharsets.UTF_8), headers);
    }

    /**
     * The exception for a non-2xx answer: 429, or 503 with Retry-After, is a ServiceThrottlingException
     * (Retry-After seconds, else 0); anything else a plain IOException. Services with their own error types
     * override this.
     */
    protected IOException errorFor(int status, String body, Map<String, List<String>> headers) {
        String retryAfter = null;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if ("Retry-After".equalsIgnoreCase(header.getKey())) {
                retryAfter = header.getValue().get(0);
            }
        }
        if (status == 429 || (status == 503 && retryAfter != null)) {
            Long seconds = StringConversionHelpers.toLong(retryAfter);
            return new ServiceThrottlingException("Throttled (HTTP " + status + ")", seconds == null ? 0 : seconds * 1000);
        }
        return new IOException("HTTP " + status + ": " + body);
    }
}
