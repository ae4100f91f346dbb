package com.amazon.dcp.ota;

/** The OTA service could not be reached. */
public class OTAUnavailableException extends Exception {
    public OTAUnavailableException(Throwable cause) {
        super(cause);
    }
}
