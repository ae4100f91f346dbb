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
import com.amazon.devicesoftwaretracking.UnauthenticatedDeviceTypeListContainer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * <p>Retrieves the list of device types mapped to unauthenticated get_updates API.</p>
 */
@Service("DeviceSoftwareTrackingService")
public class GetUnauthenticatedDeviceTypesCall extends Call {


    /**
     * Null only when built with the no-argument constructor. Every call method then fails with
     * IllegalStateException instead of dispatching.
     */
    private final Dispatcher dispatcher;
    private final CallVisitor globalCallVisitor;

    
    /**
     * Leaves both fields null, so this instance can never dispatch. The synchronous methods throw
     * the IllegalStateException unchanged, and the asynchronous ones wrap it in InternalFailure.
     */
    public GetUnauthenticatedDeviceTypesCall() {
        super();
        this.dispatcher = null;
        this.globalCallVisitor = null;
    }

    /**
     * @param dispatcher
     *     This Dispatcher is used to invoke the service. It must translate the requests to the
     *     desired protocol, perform the network transport, and provide the results back to the call.
     *     This argument must not be null.
     */
    public GetUnauthenticatedDeviceTypesCall(final Dispatcher dispatcher) {
        this(dispatcher, null);
    }

    /**
     * @param dispatcher
     *     This Dispatcher is used to invoke the service. It must translate the requests to the
     *     desired protocol, perform the network transport, and provide the results back to the call.
     *     This argument must not be null.
     * @param globalCallVisitor
     *     Interceptor that will be notified of all activity of this call. This is a client-wide
     *     visitor that should be applied to all calls from the client.
     */
    public GetUnauthenticatedDeviceTypesCall(final Dispatcher dispatcher, 
            final CallVisitor globalCallVisitor) {
        super();
        // Rejecting null here keeps the no-argument constructor as the only way to get a call
        // without a dispatcher.
        if (dispatcher == null) {
            throw new IllegalArgumentException();
        }
        // May be null, in which case every call method skips the visitor notification.
        this.globalCallVisitor = globalCallVisitor;
        this.dispatcher = dispatcher;
    }


    
    @Operation("getUnauthenticatedDeviceTypes")
    public UnauthenticatedDeviceTypeListContainer call() throws DependencyException {
        // Notify call visitors that we're dispatching.
        if (this.globalCallVisitor != null) {
            // Runs before the dispatcher check and outside the try. An exception from the visitor
            // therefore reaches the caller unwrapped, and nothing is dispatched.
            this.globalCallVisitor.apply(this);
        }
        
        Object response;
        try {
            if (this.dispatcher != null) {
                // The operation takes no input, so a null argument array is passed rather than an
                // empty one.
                response = this.dispatcher.dispatch(this, (Object[]) null);
            } else {
                throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            }
        } catch (final ExecutionException e) {
            // Unwraps to the cause so the InternalFailure carries the underlying failure rather
            // than the wrapper.
            throw new InternalFailure(e.getCause());
        } catch (final InterruptedException e) {
            // Restores the interrupt flag cleared by the InterruptedException, so code further up
            // still sees the interruption.
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (final DependencyException e) {
            throw e;
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Throwable t) {
            throw new InternalFailure(t);
        }
        
        // Relies on the dispatcher returning the operation's output type. Any other type fails
        // here with ClassCastException, while a null response is returned as null.
        return (UnauthenticatedDeviceTypeListContainer) response;
    }

    /**
     * Same dispatch as call(), but returns the response envelope instead of the deserialized
     * container.
     */
    public Envelope callEnvelope() throws DependencyException {
        // Notify call visitors that we're dispatching.
        if (this.globalCallVisitor != null) {
            this.globalCallVisitor.apply(this);
        }
        
        Object response;
        try {
            if (this.dispatcher != null) {
                response = this.dispatcher.dispatchEnvelope(this, (Object[]) null);
            } else {
                throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            }
        } catch (final ExecutionException e) {
            throw new InternalFailure(e.getCause());
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (final DependencyException e) {
            throw e;
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Throwable t) {
            throw new InternalFailure(t);
        }
        
        return (Envelope) response;
    }

    /**
     * Only submission is inside the try. Every throwable raised while submitting, runtime ones
     * included, becomes InternalFailure, and failures after submission surface through the Future.
     */
    public Future<UnauthenticatedDeviceTypeListContainer> callAsync() {
        // Notify call visitors that we're dispatching.
        if (this.globalCallVisitor != null) {
            this.globalCallVisitor.apply(this);
        }
        try {
            if (this.dispatcher != null) {
                return this.dispatcher.dispatchAsync(this, (Object[]) null);
            } else {
                throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (final Throwable t) {
            throw new InternalFailure(t);
        }
    }

    public void callAsync(
            final Continuation<UnauthenticatedDeviceTypeListContainer> continuation) {
        // An exception thrown while submitting propagates to the caller here. Only failures of the
        // future itself reach the continuation.
        final Future<UnauthenticatedDeviceTypeListContainer> future = this.callAsync();
        final ListenableFuture<UnauthenticatedDeviceTypeListContainer> listenableFuture;
        // A future that is already listenable is used directly. A plain Future is adapted by a
        // pooled thread that blocks on get() until it completes.
        if (future instanceof ListenableFuture) {
            listenableFuture = (ListenableFuture<UnauthenticatedDeviceTypeListContainer>) future;
        } else {
            listenableFuture = JdkFutureAdapters.listenInPoolThread(future);
        }
        Futures.addCallback(
            listenableFuture,
            new FutureCallback<UnauthenticatedDeviceTypeListContainer>() {

                @Override
                public void onFailure(final Throwable error) {
                    // Receives the cause of a failed future, not an ExecutionException wrapping
                    // it.
                    continuation.fail(error);
                }

                @Override
                public void onSuccess(final UnauthenticatedDeviceTypeListContainer
                         result) {
                    continuation.complete(result);
                }
            }
        );
    }

    public Future<Envelope> callAsyncEnvelope() {
        // Notify call visitors that we're dispatching.
        if (this.globalCallVisitor != null) {
            this.globalCallVisitor.apply(this);
        }
        try {
            if (this.dispatcher != null) {
                return this.dispatcher.dispatchEnvelopeAsync(this, (Object[]) null);
            } else {
                throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (final Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Covariant override returning this, so attachments can be chained before a call method.
     */
    @Override
    public GetUnauthenticatedDeviceTypesCall addAttachment(final CallAttachment attachment) {
        super.addAttachment(attachment);
        return this;
    }

    /**
     * @deprecated use {@link #addAttachment(CallAttachment)} instead.
     */
    @Override
    @Deprecated
    public GetUnauthenticatedDeviceTypesCall addAttachment(final Object attachment) {
        super.addAttachment(attachment);
        return this;
    }
}
