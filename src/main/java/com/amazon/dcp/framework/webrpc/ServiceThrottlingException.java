package com.amazon.dcp.framework.webrpc;

import java.io.IOException;

/** The service turned the request away for now; it may be asked again after the timeout. */
public class ServiceThrottlingException extends IOException {
    private static final long serialVersionUID = 1L;
    private final long mTimeoutMillis;

    public ServiceThrottlingException(String message, long timeoutMillis) {
        super(message);
        mTimeoutMillis = timeoutMillis;
    }

    public long getTimeoutMillis() {
        return mTimeoutMillis;
    }
}
