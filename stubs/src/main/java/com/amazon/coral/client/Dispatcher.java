// Stand-in for the vendor RPC library (Coral): com.amazon.coral.client.Dispatcher, which carries a
// call (operation named by the call class's @Operation method, arguments as given) over a
// protocol and returns the answer.
package com.amazon.coral.client;

import com.amazon.coral.envelope.Envelope;
import com.amazon.coral.service.Call;

import java.util.concurrent.Future;

public interface Dispatcher {
    Object dispatch(Call call, Object[] input) throws Throwable;

    Envelope dispatchEnvelope(Call call, Object[] input) throws Throwable;

    @SuppressWarnings("rawtypes")
    Future dispatchAsync(Call call, Object[] input) throws Throwable;

    Future<Envelope> dispatchEnvelopeAsync(Call call, Object[] input) throws Throwable;
}
