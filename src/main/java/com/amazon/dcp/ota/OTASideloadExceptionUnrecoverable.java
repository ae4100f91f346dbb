package com.amazon.dcp.ota;

/** A sideload that can never be installed; the file is deleted. */
public class OTASideloadExceptionUnrecoverable extends OTASideloadException {
    private static final long serialVersionUID = 1L;

    public OTASideloadExceptionUnrecoverable(ErrorType errorType) {
        super(errorType);
    }

    public OTASideloadExceptionUnrecoverable(ErrorType errorType, Throwable cause) {
        super(errorType, cause);
    }
}
