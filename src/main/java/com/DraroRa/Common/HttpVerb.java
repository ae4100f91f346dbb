package com.DraroRa.Common;

public enum HttpVerb {
    HttpVerbGet("GET"),
    HttpVerbPost("POST");

    private final String mMethod;

    HttpVerb(String method) {
        mMethod = method;
    }

    /** The HTTP method name sent on the wire. */
    public String getMethod() {
        return mMethod;
    }
}
