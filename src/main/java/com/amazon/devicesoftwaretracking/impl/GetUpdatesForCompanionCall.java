/*
 * Client call object for one remote operation that takes a companion update query and produces an
 * update container. Each call variant first runs the optional global visitor, then checks that a
 * dispatcher was supplied. It then passes the input, typed or as a prebuilt envelope, inside a
 * one-element argument array to the dispatcher. Depending on the variant, the result is a decoded
 * container or the raw envelope, returned directly or through a future. The synchronous variants
 * let declared service exceptions and unchecked exceptions pass through. The asynchronous variants
 * wrap every failure raised while starting the dispatch in InternalFailure.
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
import com.amazon.devicesoftwaretracking.GetUpdatesForCompanionQueryInput;
import com.amazon.devicesoftwaretracking.InvalidArgumentException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

@Service("DeviceSoftwareTrackingService")
public class GetUpdatesForCompanionCall
    extends Call
{

    /**
     * Shared by every variant. It is null only when the no-arg constructor is used, and then every
     * variant fails before anything is sent.
     */
    private final Dispatcher dispatcher;
    /**
     * Optional hook applied to this call at the start of each variant, before the dispatcher
     * check. It therefore runs even when dispatching then fails.
     */
    private final CallVisitor globalCallVisitor;

    /**
     * Leaves both fields null. Synchronous calls on such an instance then throw
     * IllegalStateException, and asynchronous calls throw InternalFailure wrapping it.
     */
    public GetUpdatesForCompanionCall() {
        this.dispatcher = null;
        this.globalCallVisitor = null;
    }

    /**
     * Same as the two-argument form with no visitor, so a null dispatcher is still rejected.
     */
    public GetUpdatesForCompanionCall(Dispatcher dispatcher) {
        this(dispatcher, null);
    }

    public GetUpdatesForCompanionCall(Dispatcher dispatcher, CallVisitor globalCallVisitor) {
        // Fails at construction time rather than at call time when the dispatcher is missing. The
        // visitor may be null.
        if (dispatcher == null) {
            throw new IllegalArgumentException();
        }
        this.globalCallVisitor = globalCallVisitor;
        this.dispatcher = dispatcher;
    }

    @Operation("getUpdatesForCompanion")
    public GetUpdateContainer call(GetUpdatesForCompanionQueryInput input)
        throws DependencyException, InvalidArgumentException
    {
        if (globalCallVisitor!= null) {
            globalCallVisitor.apply(this);
        }
        try {
            if (dispatcher == null) {
                throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            }
            // The dispatcher receives the call itself plus the arguments as an array, which here
            // always holds the single input.
            return ((GetUpdateContainer) dispatcher.dispatch(this, new Object[] {input }));
        } catch (ExecutionException e) {
            // Unwraps the execution wrapper so the caller sees the underlying cause inside
            // InternalFailure.
            throw new InternalFailure(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before replacing the exception, so code further up the
            // stack can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (DependencyException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (RuntimeException e) {
            // The IllegalStateException from the dispatcher check lands here and reaches the
            // caller unwrapped.
            throw e;
        } catch (Throwable t) {
            // Any remaining checked exception, or an Error, is wrapped in InternalFailure.
            throw new InternalFailure(t);
        }
    }

    /**
     * Same flow as the typed variant, but it takes an envelope that is already built instead of a
     * typed query.
     */
    public GetUpdateContainer call(Envelope input)
        throws DependencyException, InvalidArgumentException
    {
        if (globalCallVisitor!= null) {
            globalCallVisitor.apply(this);
        }
        try {
            if (dispatcher == null) {
                throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            }
            return ((GetUpdateContainer) dispatcher.dispatch(this, new Object[] {input }));
        } catch (ExecutionException e) {
            throw new InternalFailure(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (DependencyException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Uses the envelope dispatch path, so the caller gets the raw response envelope instead of a
     * decoded container.
     */
    public Envelope callEnvelope(GetUpdatesForCompanionQueryInput input)
        throws DependencyException, InvalidArgumentException
    {
        if (globalCallVisitor!= null) {
            globalCallVisitor.apply(this);
        }
        try {
            if (dispatcher == null) {
                throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            }
            return ((Envelope) dispatcher.dispatchEnvelope(this, new Object[] {input }));
        } catch (ExecutionException e) {
            throw new InternalFailure(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (DependencyException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Envelope in and envelope out, with the same exception mapping as the other synchronous
     * variants.
     */
    public Envelope callEnvelope(Envelope input)
        throws DependencyException, InvalidArgumentException
    {
        if (globalCallVisitor!= null) {
            globalCallVisitor.apply(this);
        }
        try {
            if (dispatcher == null) {
                throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            }
            return ((Envelope) dispatcher.dispatchEnvelope(this, new Object[] {input }));
        } catch (ExecutionException e) {
            throw new InternalFailure(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (DependencyException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Only failures raised while starting the dispatch are handled here. Failures of the remote
     * work itself surface later from the returned future.
     */
    public Future<GetUpdateContainer> callAsync(GetUpdatesForCompanionQueryInput input) {
        if (globalCallVisitor!= null) {
            globalCallVisitor.apply(this);
        }
        try {
            if (dispatcher == null) {
                throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            }
            return ((Future<GetUpdateContainer> ) dispatcher.dispatchAsync(this, new Object[] {input }));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (Throwable t) {
            // Unlike the synchronous variants, this wraps everything, including the
            // IllegalStateException from the dispatcher check.
            throw new InternalFailure(t);
        }
    }

    public void callAsync(GetUpdatesForCompanionQueryInput input, final Continuation<GetUpdateContainer>  continuation) {
        // If starting the call throws, the exception propagates to the caller and the continuation
        // is never invoked.
        Future<GetUpdateContainer>  future = callAsync(input);
        ListenableFuture<GetUpdateContainer>  listenableFuture;
        if (future instanceof ListenableFuture<?> ) {
            listenableFuture = ((ListenableFuture<GetUpdateContainer> ) future);
        } else {
            // A plain future cannot notify listeners, so the adapter uses a pool thread that waits
            // on it and then fires the callback.
            listenableFuture = JdkFutureAdapters.listenInPoolThread(future);
        }
        // Once the future finishes, exactly one of complete or fail is invoked on the
        // continuation.
        Futures.addCallback(listenableFuture, new FutureCallback<GetUpdateContainer> () {


            @Override
            public void onSuccess(GetUpdateContainer  result) {
                continuation.complete(result);
            }

            @Override
            public void onFailure(Throwable error) {
                continuation.fail(error);
            }

        });
    }

    /**
     * Asynchronous form that takes a prebuilt envelope but still yields a decoded container.
     */
    public Future<GetUpdateContainer> callAsync(Envelope input) {
        if (globalCallVisitor!= null) {
            globalCallVisitor.apply(this);
        }
        try {
            if (dispatcher == null) {
                throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            }
            return ((Future<GetUpdateContainer> ) dispatcher.dispatchAsync(this, new Object[] {input }));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Asynchronous form that yields the raw response envelope instead of a decoded container.
     */
    public Future<Envelope> callAsyncEnvelope(GetUpdatesForCompanionQueryInput input) {
        if (globalCallVisitor!= null) {
            globalCallVisitor.apply(this);
        }
        try {
            if (dispatcher == null) {
                throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            }
            return ((Future<Envelope> ) dispatcher.dispatchEnvelopeAsync(this, new Object[] {input }));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Envelope in and a future of envelope out, with the same wrapping of start-up failures as the
     * other asynchronous variants.
     */
    public Future<Envelope> callAsyncEnvelope(Envelope input) {
        if (globalCallVisitor!= null) {
            globalCallVisitor.apply(this);
        }
        try {
            if (dispatcher == null) {
                throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
            }
            return ((Future<Envelope> ) dispatcher.dispatchEnvelopeAsync(this, new Object[] {input }));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalFailure(e);
        } catch (Throwable t) {
            throw new InternalFailure(t);
        }
    }

    /**
     * Returns this call, typed as this class, so that attachments can be chained before invoking a
     * variant.
     */
    @Override
    public GetUpdatesForCompanionCall addAttachment(CallAttachment callAttachment) {
        super.addAttachment(callAttachment);
        return this;
    }

    @Override
    @Deprecated
    public GetUpdatesForCompanionCall addAttachment(Object attachment) {
        // Delegates to the base class and returns this call, keeping the chaining type.
        super.addAttachment(attachment);
        return this;
    }

}
