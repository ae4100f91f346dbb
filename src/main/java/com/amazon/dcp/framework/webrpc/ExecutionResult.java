package com.amazon.dcp.framework.webrpc;

import java.util.List;
import java.util.Map;

/** A service's decoded answer with the answer's headers (names as the server sent them). */
public class ExecutionResult<T> {
    private final T mResponse;
    private final Map<String, List<String>> mHeaders;

    public ExecutionResult(T response, Map<String, List<String>> headers) {
        mResponse = response;
        mHeaders = headers;
    }

    public T getResponse() {
        return mResponse;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }
}
