/*
 * Client call object for the getDeviceComponentVersion operation. Each entry point takes a
 * DeviceIdWithSoftwareComponent or a prebuilt Envelope, applies the optional global visitor to
 * this call, and forwards the single argument to the dispatcher in a one-element array. call
 * yields a SoftwareComponentVersion and callEnvelope the response envelope, while the callAsync
 * and callAsyncEnvelope overloads return Futures or, in one case, notify a Continuation.
 * InvalidArgumentException is the only checked exception the synchronous methods let through; they
 * pass runtime exceptions unchanged and wrap everything else in InternalFailure. The asynchronous
 * methods wrap anything thrown while dispatching.
 */
package com.amazon.devicesoftwaretracking.impl;

import com.amazon.coral.annotation.Operation;
import com.amazon.coral.annotation.Service;
import com.amazon.coral.client.CallVisitor;
import com.amazon.coral.client.Dispatcher;
import com.amazon.coral.envelope.Envelope;
import com.amazon.coral.google.common.util.concurrent.FutureCallback;
import com.amazon.coral.google.common.util.concurrent.Futures;
import com.amazon.coral.google.common.util.concurrent.JdkFutureAdapters;
import com.amazon.coral.google.common.util.concurrent.ListenableFuture;
import com.amazon.coral.service.Call;
import com.amazon.coral.service.CallAttachment;
import com.amazon.coral.service.Continuation;
import com.amazon.coral.service.InternalFailure;
import com.amazon.devicesoftwaretracking.DeviceIdWithSoftwareComponent;
import com.amazon.devicesoftwaretracking.InvalidArgumentException;
import com.amazon.devicesoftwaretracking.SoftwareComponentVersion;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

@Service("DeviceSoftwareTrackingService")
public class GetDeviceComponentVersionCall extends Call {
    /**
     * Optional hook run against this call before every dispatch; null skips it.
     */
    private final CallVisitor globalCallVisitor;

    /**
     * Stays null only for instances made with the no-argument constructor. Such instances cannot
     * dispatch: synchronous methods throw IllegalStateException, and asynchronous ones throw it
     * wrapped in InternalFailure.
     */
    private final Dispatcher dispatcher;

    /**
     * Builds an instance with no dispatcher and no visitor, which cannot send requests.
     */
    public GetDeviceComponentVersionCall() {
        this.dispatcher = null;
        this.globalCallVisitor = null;
    }

    public GetDeviceComponentVersionCall(Dispatcher dispatcher) {
        this(dispatcher, null);
    }

    public GetDeviceComponentVersionCall(Dispatcher dispatcher, CallVisitor globalCallVisitor) {
        // Rejects a missing dispatcher up front, so instances built this way always have one; the
        // visitor remains optional.
        if (dispatcher == null) throw new IllegalArgumentException();
        this.globalCallVisitor = globalCallVisitor;
        this.dispatcher = dispatcher;
    }

    /**
     * Returns the version of one particular component on one device.
     */
    @Operation("getDeviceComponentVersion")
    public SoftwareComponentVersion call(DeviceIdWithSoftwareComponent deviceIdWithSoftwareComponent) throws InvalidArgumentException {
        // Applying the visitor first means it acts on this call before the dispatcher sees it.
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            // The dispatcher's Object result is cast to SoftwareComponentVersion. A result of
            // another type would raise ClassCastException, which the RuntimeException clause below
            // passes through unchanged.
            return (SoftwareComponentVersion)dispatcher.dispatch(this, new Object[] {deviceIdWithSoftwareComponent});
        } catch (ExecutionException e) {
            // Reports the cause of the ExecutionException, not the wrapper itself.
            throw new InternalFailure(e.getCause());
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the interruption is not lost when it becomes an
            // InternalFailure.
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (InvalidArgumentException | RuntimeException re) {
            throw re;
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Dispatches a caller-built Envelope with the same visitor step and exception mapping as the
     * typed overload.
     */
    public SoftwareComponentVersion call(Envelope envelope) throws InvalidArgumentException {
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            return (SoftwareComponentVersion)dispatcher.dispatch(this, new Object[] {envelope});
        } catch (ExecutionException e) {
            throw new InternalFailure(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (InvalidArgumentException | RuntimeException re) {
            throw re;
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Like call, but the result stays a response Envelope and is not cast to
     * SoftwareComponentVersion.
     */
    public Envelope callEnvelope(DeviceIdWithSoftwareComponent deviceIdWithSoftwareComponent) throws InvalidArgumentException {
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            return (Envelope)dispatcher.dispatchEnvelope(this, new Object[] {deviceIdWithSoftwareComponent});
        } catch (ExecutionException e) {
            throw new InternalFailure(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (InvalidArgumentException | RuntimeException re) {
            throw re;
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    public Envelope callEnvelope(Envelope envelope) throws InvalidArgumentException {
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            return (Envelope)dispatcher.dispatchEnvelope(this, new Object[] {envelope});
        } catch (ExecutionException e) {
            throw new InternalFailure(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (InvalidArgumentException | RuntimeException re) {
            throw re;
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Obtains the dispatcher's Future. Any exception raised while doing so,
     * InvalidArgumentException included, surfaces as InternalFailure.
     */
    public Future<SoftwareComponentVersion> callAsync(DeviceIdWithSoftwareComponent deviceIdWithSoftwareComponent) {
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            return (Future<SoftwareComponentVersion>)dispatcher.dispatchAsync(this, new Object[] {deviceIdWithSoftwareComponent});
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    public void callAsync(DeviceIdWithSoftwareComponent deviceIdWithSoftwareComponent, final Continuation<SoftwareComponentVersion> cont) {
        // Delegates to the Future-returning overload, so the visitor runs exactly once. An
        // exception thrown there escapes this method before cont is registered.
        final Future<SoftwareComponentVersion> result = callAsync(deviceIdWithSoftwareComponent);
        // Non-listenable Futures are adapted with listenInPoolThread, which blocks a pool thread
        // on the Future until it completes so that the callback below can run.
        final ListenableFuture<SoftwareComponentVersion> future = (result instanceof ListenableFuture) ? (ListenableFuture<SoftwareComponentVersion>)result : JdkFutureAdapters.<SoftwareComponentVersion>listenInPoolThread(result);
        Futures.addCallback(future, new FutureCallback<SoftwareComponentVersion>() {
            public void onFailure(Throwable error) {
                // A failed Future is reported through cont.fail and a result through
                // cont.complete; only one of the two is invoked.
                cont.fail(error);
            }
            public void onSuccess(SoftwareComponentVersion output) {
                cont.complete(output);
            }
        });
    }

    public Future<SoftwareComponentVersion> callAsync(Envelope envelope) {
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            return (Future<SoftwareComponentVersion>)dispatcher.dispatchAsync(this, new Object[] {envelope});
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Asynchronous form of callEnvelope, returning a Future of the response envelope with the same
     * InternalFailure wrapping as callAsync.
     */
    public Future<Envelope> callAsyncEnvelope(DeviceIdWithSoftwareComponent deviceIdWithSoftwareComponent) {
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            return (Future<Envelope>)dispatcher.dispatchEnvelopeAsync(this, new Object[] {deviceIdWithSoftwareComponent});
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    public Future<Envelope> callAsyncEnvelope(Envelope envelope) {
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            return (Future<Envelope>)dispatcher.dispatchEnvelopeAsync(this, new Object[] {envelope});
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    @Override
    public GetDeviceComponentVersionCall addAttachment(CallAttachment attachment) {
        // Narrows the return type to this class so attachments can be added in a chain before
        // calling.
        super.addAttachment(attachment);
        return this;
    }

    /**
     * @deprecated Use the typed method addAttachment(CallAttachment) instead
     */
    @Override
    @Deprecated
    public GetDeviceComponentVersionCall addAttachment(Object attachment) {
        // Passes an untyped attachment to the superclass and returns this for chaining.
        super.addAttachment(attachment);
        return this;
    }
}
