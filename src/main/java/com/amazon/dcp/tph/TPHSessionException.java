package com.amazon.dcp.tph;

import java.net.InetAddress;

/**
 * This exception is thrown when a TPH session encounters an error.
 */
public class TPHSessionException extends Exception {
    /**
     * Create a TPHSessionException without a message or cause.
     */
    public TPHSessionException() {
        super();
    }

    /**
     * Create a TPHSessionException.
     * 
     * @param cause The throwable that caused this exception.
     * @param action A human-readable string describing the action in which the error occurred.
     * @param ipAddress The IP address in which transmission takes place.
     * @param port The port number in which transmission takes place.
     */
    public TPHSessionException(Throwable cause, String action, InetAddress ipAddress, int port) {
        super(String.format("Exception while %s for %s (%s:%s). Reason: %s %s", action,
                ipAddress == null ? "unknown host" : ipAddress.getHostName(),
                ipAddress == null ? "unknown address" : ipAddress.getHostAddress(),
                String.valueOf(port), cause == null ? "unknown" : cause.toString(), cause == null ? ""
                        : cause.getMessage()), cause);
    }

    /**
     * @return the simple class name of this exception's cause.
     */
    public String getType() {
        // Throws NullPointerException when there is no cause, as with the no-argument constructor.
        return getCause().getClass().getSimpleName();
    }
}
