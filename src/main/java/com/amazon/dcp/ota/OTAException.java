/*
 * A checked exception carrying the OTAFailure category of a failed step. Its message is the
 * failure's text, optionally followed by a detail.
 */
package com.amazon.dcp.ota;

/** A failed OTA step, carrying its {@link OTAFailure}. */
public class OTAException extends Exception {
    private final OTAFailure mFailure;

    public OTAException(OTAFailure failure) {
        super(failure.toString());
        mFailure = failure;
    }

    public OTAException(OTAFailure failure, Throwable cause) {
        super(failure.toString(), cause);
        mFailure = failure;
    }

    public OTAException(OTAFailure failure, String message) {
        // A null detail gives just the failure's text. Otherwise the message is the failure
        // followed by ": " and the detail, such as "...: Device build 499".
        super(message == null ? failure.toString() : failure + ": " + message);
        mFailure = failure;
    }

    public OTAFailure getFailure() {
        return mFailure;
    }
}
