/*
 * An IOException that carries the HTTP response code of a client-error reply. Equality and the
 * hash code depend only on the exact class and that code, so two instances with different messages
 * but the same code compare equal.
 */
package com.amazon.dcp.ota;

import java.io.IOException;

/**
 * Signifies a client error HTTP response, carrying the response code that was returned.
 */
public class OTAClientErrorException extends IOException {
    private static final long serialVersionUID = -491039673604574651L;

    private final int mResponseCode;

    public OTAClientErrorException(final String message, final int responseCode) {
        super(message);
        mResponseCode = responseCode;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final OTAClientErrorException that = (OTAClientErrorException) o;
        return mResponseCode == that.mResponseCode;
    }

    @Override
    public int hashCode() {
        return mResponseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
