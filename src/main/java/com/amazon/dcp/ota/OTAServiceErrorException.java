/*
 * IOException that carries an integer response code from the OTA service; equality and hashing use
 * only that code.
 */
package com.amazon.dcp.ota;

import java.io.IOException;

/**
 * Exception carrying an error response code from the OTA service.
 */
public class OTAServiceErrorException extends IOException {
    private static final long serialVersionUID = 1801747258229584101L;
    private final int mResponseCode;

    public OTAServiceErrorException(final String message, final int responseCode) {
        super(message);

        mResponseCode = responseCode;
    }

    /**
     * Two instances are equal when they are the same object, or share the exact class and response
     * code. The message is ignored, so two exceptions with code 500 and different messages compare
     * equal.
     */
    @Override
    public boolean equals(final Object o) {
        boolean equals = (this == o);

        if (!equals && o != null && getClass() == o.getClass()) {
            OTAServiceErrorException other = (OTAServiceErrorException) o;
            equals = (mResponseCode == other.mResponseCode);
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return mResponseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
