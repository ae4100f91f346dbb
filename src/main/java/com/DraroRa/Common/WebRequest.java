package com.DraroRa.Common;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request to a web service: URL, verb, headers, body and whether it must be signed. */
public class WebRequest {
    private boolean mAuthenticationRequired;
    private String mUrl;
    private HttpVerb mVerb = HttpVerb.HttpVerbGet;
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private byte[] mBody = new byte[0];

    public void setAuthenticationRequired(boolean required) {
        mAuthenticationRequired = required;
    }

    public boolean isAuthenticationRequired() {
        return mAuthenticationRequired;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setVerb(HttpVerb verb) {
        mVerb = verb;
    }

    public HttpVerb getVerb() {
        return mVerb;
    }

    /** Setting a header name again replaces its value. */
    public void setHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    /** Keeps the first length bytes of body. */
    public void setBody(byte[] body, int length) {
        mBody = new byte[length];
        System.arraycopy(body, 0, mBody, 0, length);
    }

    /** The body as UTF-8 text. */
    public void setBody(String body) {
        mBody = body.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getBody() {
        return mBody;
    }
}
