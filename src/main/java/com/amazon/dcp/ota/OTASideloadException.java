/*
 * A checked exception that carries an ErrorType; the subclasses mark the low battery, low space
 * and unrecoverable cases.
 */
package com.amazon.dcp.ota;

/** A sideload cannot be installed now; the file is kept. */
public class OTASideloadException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum ErrorType {
        Unknown, Downgrade, InvalidSignature, InvalidFile, FileNotFound, FileValidationError
    }

    private final ErrorType mErrorType;

    public OTASideloadException(ErrorType errorType) {
        // The message is the constant's name, e.g. "Downgrade".
        super(errorType.name());
        mErrorType = errorType;
    }

    public OTASideloadException(ErrorType errorType, Throwable cause) {
        super(errorType.name(), cause);
        mErrorType = errorType;
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }
}
