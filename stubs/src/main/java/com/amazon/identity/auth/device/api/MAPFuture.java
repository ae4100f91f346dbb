// Stand-in for the vendor sign-in library's com.amazon.identity.auth.device.api.MAPFuture (result of an
// account call); here it holds an answer that is already there.
package com.amazon.identity.auth.device.api;

import java.util.concurrent.ExecutionException;

public class MAPFuture<T> {
    private final T mResult;

    public MAPFuture(T result) {
        mResult = result;
    }

    public T get() throws MAPCallbackErrorException, InterruptedException, ExecutionException {
        return mResult;
    }
}
