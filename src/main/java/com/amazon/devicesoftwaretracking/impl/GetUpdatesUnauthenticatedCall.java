/*
 * Issues the getUpdatesUnauthenticated operation through an injected Dispatcher, taking an
 * UnauthenticatedDeviceGetUpdatesQueryInput or a prebuilt Envelope. It offers blocking, Future and
 * Continuation forms, and each asks for either a decoded GetUpdateContainer or the raw response
 * Envelope. Every method first applies the optional client-wide CallVisitor to this call, then
 * dispatches the input as the single element of an Object array. Blocking methods let the declared
 * service exceptions and unchecked exceptions through unchanged and wrap other throwables in
 * InternalFailure; Future methods wrap every failure raised while dispatching. An instance made
 * with the no-argument constructor has no dispatcher and cannot complete any call.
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
import com.amazon.devicesoftwaretracking.GetUpdateContainer;
import com.amazon.devicesoftwaretracking.InvalidArgumentException;
import com.amazon.devicesoftwaretracking.UnauthenticatedDeviceGetUpdatesQueryInput;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * <p>Retrieves list of updates available to a Device that doesn't need authentication.</p>
 */
@Service("DeviceSoftwareTrackingService")
public class GetUpdatesUnauthenticatedCall extends Call {


    /**
     * Carries out protocol translation and transport for every call method. It is null only after
     * the no-argument constructor, which makes each call method fail at its dispatcher check.
     */
    private final Dispatcher dispatcher;
    /**
     * Client-wide interceptor applied to this call at the start of every call method; it may be
     * null, in which case no notification happens.
     */
    private final CallVisitor globalCallVisitor;


    /**
     * Builds an instance with neither dispatcher nor visitor; attachments can still be added, but
     * every call method throws instead of dispatching.
     */
    public GetUpdatesUnauthenticatedCall() {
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
    public GetUpdatesUnauthenticatedCall(final Dispatcher dispatcher) {
        // Passes a null visitor on, so validation of the dispatcher happens in the two-argument
        // constructor.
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
    public GetUpdatesUnauthenticatedCall(final Dispatcher dispatcher,
            final CallVisitor globalCallVisitor) {
        super();
        // A null dispatcher is refused here with IllegalArgumentException, so a constructed call
        // never reaches dispatch without one; a null visitor is accepted.
        if (dispatcher == null) {
            throw new IllegalArgumentException();
        }
        this.globalCallVisitor = globalCallVisitor;
        this.dispatcher = dispatcher;
    }



    /**
     * Blocking typed request. The visitor is notified before dispatch, even if dispatch then
     * throws. The Object response is cast to GetUpdateContainer, so a null response returns null
     * and a response of another type raises ClassCastException.
     */
    @Operation("getUpdatesUnauthenticated")
    public GetUpdateContainer call(final UnauthenticatedDeviceGetUpdatesQueryInput input)
            throws DependencyException , InvalidArgumentException {
        // Notify call visitors that we're dispatching.
        if (this.globalCallVisitor != null) {
            this.globalCallVisitor.apply(this);
        }

        Object response;
        try {
            if (this.dispatcher != null) {
                // Even a null input is sent as a one-element array, so the dispatcher always sees
                // exactly one argument.
                response = this.dispatcher.dispatch(this, new Object[]{input});
            } else {
                // This runtime exception is raised inside the try and leaves unchanged through the
                // RuntimeException clause below.
                throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            }
        } catch (final ExecutionException e) {
            // The wrapper is discarded and its cause is wrapped instead; a declared service
            // exception delivered inside an ExecutionException therefore reaches the caller as
            // InternalFailure.
            throw new InternalFailure(e.getCause());
        } catch (final InterruptedException e) {
            // Re-sets the interrupt status cleared by catching InterruptedException, so the
            // interruption stays visible to the calling thread.
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (final DependencyException e) {
            // DependencyException and InvalidArgumentException are caught before the broader
            // clauses, so they reach the caller as their own types and match the throws clause.
            throw e;
        } catch (final InvalidArgumentException e) {
            throw e;
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Throwable t) {
            // Remaining checked exceptions and Errors become InternalFailure, so no undeclared
            // checked exception escapes.
            throw new InternalFailure(t);
        }

        return (GetUpdateContainer) response;
    }

    /**
     * Blocking form for a prebuilt request Envelope, dispatched as the single argument; the reply
     * is still cast to GetUpdateContainer.
     */
    public GetUpdateContainer call(final Envelope input)
            throws DependencyException , InvalidArgumentException {
        // Notify call visitors that we're dispatching.
        if (this.globalCallVisitor != null) {
            this.globalCallVisitor.apply(this);
        }

        Object response;
        try {
            if (this.dispatcher != null) {
                response = this.dispatcher.dispatch(this, new Object[]{input});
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
        } catch (final InvalidArgumentException e) {
            throw e;
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Throwable t) {
            throw new InternalFailure(t);
        }

        return (GetUpdateContainer) response;
    }

    /**
     * Uses dispatchEnvelope, so the caller receives the response Envelope itself rather than a
     * GetUpdateContainer; failures are handled exactly as in the typed call.
     */
    public Envelope callEnvelope(final UnauthenticatedDeviceGetUpdatesQueryInput input)
            throws DependencyException , InvalidArgumentException {
        // Notify call visitors that we're dispatching.
        if (this.globalCallVisitor != null) {
            this.globalCallVisitor.apply(this);
        }

        Object response;
        try {
            if (this.dispatcher != null) {
                response = this.dispatcher.dispatchEnvelope(this, new Object[]{input});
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
        } catch (final InvalidArgumentException e) {
            throw e;
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Throwable t) {
            throw new InternalFailure(t);
        }

        return (Envelope) response;
    }

    /**
     * Keeps both the request and the response in envelope form, with the same exception handling.
     */
    public Envelope callEnvelope(final Envelope input)
            throws DependencyException , InvalidArgumentException {
        // Notify call visitors that we're dispatching.
        if (this.globalCallVisitor != null) {
            this.globalCallVisitor.apply(this);
        }

        Object response;
        try {
            if (this.dispatcher != null) {
                response = this.dispatcher.dispatchEnvelope(this, new Object[]{input});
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
        } catch (final InvalidArgumentException e) {
            throw e;
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Throwable t) {
            throw new InternalFailure(t);
        }

        return (Envelope) response;
    }

    /**
     * Asynchronous typed request. The visitor step and the dispatchAsync hand-off run on the
     * caller's thread. A failure there, including IllegalStateException for a missing dispatcher,
     * is thrown at once wrapped in InternalFailure instead of being delivered through a Future.
     */
    public Future<GetUpdateContainer> callAsync(
            final UnauthenticatedDeviceGetUpdatesQueryInput input) {
        // Notify call visitors that we're dispatching.
        if (this.globalCallVisitor != null) {
            this.globalCallVisitor.apply(this);
        }
        try {
            if (this.dispatcher != null) {
                return this.dispatcher.dispatchAsync(this, new Object[]{input});
            } else {
                throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            }
        } catch (final InterruptedException e) {
            // Interrupt status is restored before wrapping, matching the blocking methods.
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (final Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Adapts callAsync(input) to a Continuation. An InternalFailure thrown while dispatching
     * propagates to this method's caller and is not passed to the continuation.
     */
    public void callAsync(final UnauthenticatedDeviceGetUpdatesQueryInput input,
            final Continuation<GetUpdateContainer> continuation) {
        final Future<GetUpdateContainer> future = this.callAsync(input);
        final ListenableFuture<GetUpdateContainer> listenableFuture;
        // A returned ListenableFuture is used as is. Any other Future is adapted by
        // JdkFutureAdapters.listenInPoolThread, which blocks a pool thread on get() until
        // completion.
        if (future instanceof ListenableFuture) {
            listenableFuture = (ListenableFuture<GetUpdateContainer>) future;
        } else {
            listenableFuture = JdkFutureAdapters.listenInPoolThread(future);
        }
        // The callback forwards a successful result to continuation.complete and any failure,
        // cancellation included, to continuation.fail.
        Futures.addCallback(
            listenableFuture,
            new FutureCallback<GetUpdateContainer>() {

                @Override
                public void onFailure(final Throwable error) {
                    continuation.fail(error);
                }

                @Override
                public void onSuccess(final GetUpdateContainer
                         result) {
                    continuation.complete(result);
                }
            }
        );
    }

    /**
     * Future form of call(Envelope), resolving to a GetUpdateContainer.
     */
    public Future<GetUpdateContainer> callAsync(final Envelope input) {
        // Notify call visitors that we're dispatching.
        if (this.globalCallVisitor != null) {
            this.globalCallVisitor.apply(this);
        }
        try {
            if (this.dispatcher != null) {
                return this.dispatcher.dispatchAsync(this, new Object[]{input});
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
     * Resolves to the response Envelope via dispatchEnvelopeAsync; synchronous failures are
     * wrapped as in callAsync.
     */
    public Future<Envelope> callAsyncEnvelope(
            final UnauthenticatedDeviceGetUpdatesQueryInput input) {
        // Notify call visitors that we're dispatching.
        if (this.globalCallVisitor != null) {
            this.globalCallVisitor.apply(this);
        }
        try {
            if (this.dispatcher != null) {
                return this.dispatcher.dispatchEnvelopeAsync(this, new Object[]{input});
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
     * Envelope-to-Envelope asynchronous form, with the same visitor step and failure wrapping.
     */
    public Future<Envelope> callAsyncEnvelope(final Envelope input) {
        // Notify call visitors that we're dispatching.
        if (this.globalCallVisitor != null) {
            this.globalCallVisitor.apply(this);
        }
        try {
            if (this.dispatcher != null) {
                return this.dispatcher.dispatchEnvelopeAsync(this, new Object[]{input});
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
     * Covariant return keeps the GetUpdatesUnauthenticatedCall type, so attachments can be chained
     * before a call method, e.g. x.addAttachment(a).callAsync(input).
     */
    @Override
    public GetUpdatesUnauthenticatedCall addAttachment(final CallAttachment attachment) {
        super.addAttachment(attachment);
        return this;
    }

    /**
     * @deprecated use {@link #addAttachment(CallAttachment)} instead.
     */
    @Override
    @Deprecated
    public GetUpdatesUnauthenticatedCall addAttachment(final Object attachment) {
        // The deprecated untyped overload still delegates to the superclass and returns this for
        // chaining.
        super.addAttachment(attachment);
        return this;
    }
}
