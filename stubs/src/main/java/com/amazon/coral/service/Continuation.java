// Stand-in for the vendor RPC library (Coral): com.amazon.coral.service.Continuation, the callback
// of an asynchronous call.
package com.amazon.coral.service;

public interface Continuation<T> {
    void complete(T result);

    void fail(Throwable failure);
}
