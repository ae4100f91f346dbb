// Stand-in for the vendor RPC library (Coral): com.amazon.coral.service.InternalFailure, an
// unmodelled failure of a call.
package com.amazon.coral.service;

public class InternalFailure extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InternalFailure(Throwable cause) {
        super(cause);
    }
}
