/*
 * Client call object for the deleteUnauthenticatedDeviceType operation, taking either an
 * UnauthenticatedDeviceType or a prebuilt Envelope as its single argument. Every dispatching entry
 * point first applies the optional global visitor to this call, then hands the argument to the
 * dispatcher inside a one-element array. call returns the typed result, callEnvelope returns the
 * response envelope, and callAsync and callAsyncEnvelope return Futures, while one callAsync
 * overload reports to a Continuation instead. The synchronous methods let the declared service
 * exceptions and runtime exceptions through and wrap other failures in InternalFailure. The
 * asynchronous ones wrap anything thrown while dispatching.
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
import com.amazon.devicesoftwaretracking.DependencyException;
import com.amazon.devicesoftwaretracking.InvalidArgumentException;
import com.amazon.devicesoftwaretracking.UnauthenticatedDeviceType;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

@Service("DeviceSoftwareTrackingService")
public class DeleteUnauthenticatedDeviceTypeCall extends Call {
    /**
     * Optional hook applied to this call at the start of every dispatching method; null means no
     * hook runs.
     */
    private final CallVisitor globalCallVisitor;

    /**
     * Null only when the no-argument constructor was used. Every dispatching method then fails:
     * the synchronous ones with IllegalStateException and the asynchronous ones with
     * InternalFailure.
     */
    private final Dispatcher dispatcher;

    /**
     * Leaves both fields null, so the object can be built but not dispatched.
     */
    public DeleteUnauthenticatedDeviceTypeCall() {
        this.dispatcher = null;
        this.globalCallVisitor = null;
    }

    public DeleteUnauthenticatedDeviceTypeCall(Dispatcher dispatcher) {
        this(dispatcher, null);
    }

    public DeleteUnauthenticatedDeviceTypeCall(Dispatcher dispatcher, CallVisitor globalCallVisitor) {
        // A dispatcher is required here; only the visitor may be null.
        if (dispatcher == null) throw new IllegalArgumentException();
        this.globalCallVisitor = globalCallVisitor;
        this.dispatcher = dispatcher;
    }

    @Operation("deleteUnauthenticatedDeviceType")
    public UnauthenticatedDeviceType call(UnauthenticatedDeviceType unauthenticatedDeviceType) throws DependencyException, InvalidArgumentException {
        // The visitor runs before dispatching, so any change it makes to this call is already in
        // place when the dispatcher receives it.
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            return (UnauthenticatedDeviceType)dispatcher.dispatch(this, new Object[] {unauthenticatedDeviceType});
        } catch (ExecutionException e) {
            throw new InternalFailure(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up the stack can still
            // see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (DependencyException | InvalidArgumentException | RuntimeException re) {
            throw re;
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Sends a caller-built Envelope through the same dispatch and exception mapping as the typed
     * overload.
     */
    public UnauthenticatedDeviceType call(Envelope envelope) throws DependencyException, InvalidArgumentException {
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            return (UnauthenticatedDeviceType)dispatcher.dispatch(this, new Object[] {envelope});
        } catch (ExecutionException e) {
            throw new InternalFailure(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (DependencyException | InvalidArgumentException | RuntimeException re) {
            throw re;
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Same visitor, dispatch and exception path as call, but returns the response envelope in
     * place of the typed result.
     */
    public Envelope callEnvelope(UnauthenticatedDeviceType unauthenticatedDeviceType) throws DependencyException, InvalidArgumentException {
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            return (Envelope)dispatcher.dispatchEnvelope(this, new Object[] {unauthenticatedDeviceType});
        } catch (ExecutionException e) {
            throw new InternalFailure(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (DependencyException | InvalidArgumentException | RuntimeException re) {
            throw re;
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    public Envelope callEnvelope(Envelope envelope) throws DependencyException, InvalidArgumentException {
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            return (Envelope)dispatcher.dispatchEnvelope(this, new Object[] {envelope});
        } catch (ExecutionException e) {
            throw new InternalFailure(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (DependencyException | InvalidArgumentException | RuntimeException re) {
            throw re;
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Anything thrown while obtaining the Future is wrapped in InternalFailure, not passed
     * through. This includes the IllegalStateException for a missing dispatcher and the declared
     * service exceptions.
     */
    public Future<UnauthenticatedDeviceType> callAsync(UnauthenticatedDeviceType unauthenticatedDeviceType) {
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            return (Future<UnauthenticatedDeviceType>)dispatcher.dispatchAsync(this, new Object[] {unauthenticatedDeviceType});
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    public void callAsync(UnauthenticatedDeviceType unauthenticatedDeviceType, final Continuation<UnauthenticatedDeviceType> cont) {
        // The visitor is applied inside this callAsync, once per request. If it throws, or
        // dispatching throws, the exception leaves this method and cont is never called.
        final Future<UnauthenticatedDeviceType> result = callAsync(unauthenticatedDeviceType);
        // A ListenableFuture is used as is. A plain Future is adapted with listenInPoolThread,
        // which waits for it on a pool thread so that the callback can fire.
        final ListenableFuture<UnauthenticatedDeviceType> future = (result instanceof ListenableFuture) ? (ListenableFuture<UnauthenticatedDeviceType>)result : JdkFutureAdapters.<UnauthenticatedDeviceType>listenInPoolThread(result);
        Futures.addCallback(future, new FutureCallback<UnauthenticatedDeviceType>() {
            public void onFailure(Throwable error) {
                // Failures of the Future go to cont.fail and results go to cont.complete; exactly
                // one of them runs for each request.
                cont.fail(error);
            }
            public void onSuccess(UnauthenticatedDeviceType output) {
                cont.complete(output);
            }
        });
    }

    public Future<UnauthenticatedDeviceType> callAsync(Envelope envelope) {
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            return (Future<UnauthenticatedDeviceType>)dispatcher.dispatchAsync(this, new Object[] {envelope});
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Asynchronous counterpart of callEnvelope; the returned Future yields the response envelope.
     */
    public Future<Envelope> callAsyncEnvelope(UnauthenticatedDeviceType unauthenticatedDeviceType) {
        if (globalCallVisitor != null) globalCallVisitor.apply(this);
        try {
            if (dispatcher == null) throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            return (Future<Envelope>)dispatcher.dispatchEnvelopeAsync(this, new Object[] {unauthenticatedDeviceType});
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
    public DeleteUnauthenticatedDeviceTypeCall addAttachment(CallAttachment attachment) {
        // Returns this concrete type so attachments can be chained before a call method is
        // invoked.
        super.addAttachment(attachment);
        return this;
    }

    /**
     * @deprecated Use the typed method addAttachment(CallAttachment) instead
     */
    @Override
    @Deprecated
    public DeleteUnauthenticatedDeviceTypeCall addAttachment(Object attachment) {
        // Accepts any object, forwards it to the superclass and returns this for chaining.
        super.addAttachment(attachment);
        return this;
    }
}
