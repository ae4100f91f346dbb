/*
 * A client-side call object for one remote operation. Each of the eight invocation methods follows
 * the same steps: apply the optional visitor to this call, check that a dispatcher exists, then
 * pass this call and a one-element argument array to one of the dispatcher's four dispatch methods
 * and cast what comes back. The synchronous variants unwrap ExecutionException causes, rethrow the
 * two modelled service errors and runtime exceptions unchanged, and wrap every other throwable in
 * InternalFailure. The asynchronous variants wrap every throwable from the dispatch step in
 * InternalFailure and report later failures through the Future. The continuation variant is built
 * on the Future variant.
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

/**
 * <p>Call type for the <em>putUnauthenticatedDeviceType</em> operation of the DeviceSoftwareTrackingService.</p>
 * <p>Instances must be created with a non-null {@link Dispatcher}; a call built with the no-argument
 * constructor throws {@link IllegalStateException} when invoked.</p>
 */
@Service("DeviceSoftwareTrackingService")
public class PutUnauthenticatedDeviceTypeCall extends Call {
  /** Dispatcher performing the invocation; null only for calls built with the no-argument constructor. **/
  private final Dispatcher dispatcher;

  /** Optional visitor applied to this call before every invocation. **/
  private final CallVisitor globalCallVisitor;

  /** Constructs a call without a dispatcher; invoking it throws {@link IllegalStateException}. **/
  public PutUnauthenticatedDeviceTypeCall() {
    // Leaving the dispatcher null means every invocation of this object reaches the
    // null-dispatcher check and throws IllegalStateException. The visitor is null too, so nothing
    // is applied before that check.
    this.dispatcher = null;
    this.globalCallVisitor = null;
  }

  /**
   * Creates a call initialized with a dispatcher.
   * @param dispatcher must be non-null.
   */
  public PutUnauthenticatedDeviceTypeCall(Dispatcher dispatcher) {
    // Delegates with a null visitor, so the null-dispatcher check lives in one place.
    this(dispatcher, null);
  }

  /**
   * Creates a call initialized with a dispatcher and an optional call visitor.
   * @param dispatcher must be non-null.
   */
  public PutUnauthenticatedDeviceTypeCall(Dispatcher dispatcher, CallVisitor globalCallVisitor) {
    // Rejecting null here means a null dispatcher is only possible through the no-argument
    // constructor.
    if (dispatcher == null) {
      throw new IllegalArgumentException();
    }
    // The visitor may be null; every invocation method checks it before use.
    this.globalCallVisitor = globalCallVisitor;
    this.dispatcher = dispatcher;
  }

  /**
   * <p>Represented literally via the <em>putUnauthenticatedDeviceType</em> operation in the API model.</p>
   * @param unauthenticatedDeviceType native object argument
   * @return native object result
   * @throws DependencyException synchronously thrown runtime failures
   * @throws InvalidArgumentException synchronously thrown runtime failures
   */
  @Operation("putUnauthenticatedDeviceType")
  public UnauthenticatedDeviceType call(UnauthenticatedDeviceType unauthenticatedDeviceType)
    throws DependencyException, InvalidArgumentException {
    // The visitor runs before the try block and before the dispatcher check, so anything it throws
    // propagates unwrapped, even on a call with no dispatcher. It runs on every invocation, so a
    // call object invoked twice is visited twice.
    if (globalCallVisitor != null) {
      globalCallVisitor.apply(this);
    }
    try {
      // This IllegalStateException is a RuntimeException, so the catch clause below rethrows it
      // unchanged.
      if (dispatcher == null) {
        throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
      }
      // The single argument is wrapped in a one-element array. If the dispatcher returns some
      // other type, the cast throws ClassCastException, which also passes through the
      // RuntimeException clause unchanged.
      return (UnauthenticatedDeviceType) dispatcher.dispatch(this, new Object[] {unauthenticatedDeviceType});
    } catch (ExecutionException e) {
      // Uses the cause rather than the ExecutionException, so the wrapped failure is the
      // underlying one.
      throw new InternalFailure(e.getCause());
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping, so code further up the stack can still see
      // that the thread was interrupted.
      Thread.currentThread().interrupt();
      throw new InternalFailure(e);
    } catch (DependencyException e) {
      // The modelled service errors are rethrown as they are, so callers can catch them by type
      // rather than digging through InternalFailure.
      throw e;
    } catch (InvalidArgumentException e) {
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Throwable t) {
      // Reached only by checked exceptions and Errors, since runtime exceptions were handled
      // above. For example, an IOException from the dispatcher surfaces as InternalFailure.
      throw new InternalFailure(t);
    }
  }

  /**
   * <p>Represented via the <em>putUnauthenticatedDeviceType</em> operation in the API model.</p>
   * @param unauthenticatedDeviceType Envelope argument
   * @return native object result
   * @throws DependencyException synchronously thrown runtime failures
   * @throws InvalidArgumentException synchronously thrown runtime failures
   */
  public UnauthenticatedDeviceType call(Envelope unauthenticatedDeviceType)
    throws DependencyException, InvalidArgumentException {
    // Same flow as the native overload. Only the argument's static type differs, and the result is
    // still the native object.
    if (globalCallVisitor != null) {
      globalCallVisitor.apply(this);
    }
    try {
      if (dispatcher == null) {
        throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
      }
      // Uses the same dispatch method as the native overload, so the dispatcher receives either an
      // UnauthenticatedDeviceType or an Envelope in the array's only slot.
      return (UnauthenticatedDeviceType) dispatcher.dispatch(this, new Object[] {unauthenticatedDeviceType});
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
   * <p>Represented via the <em>putUnauthenticatedDeviceType</em> operation in the API model.</p>
   * @param unauthenticatedDeviceType native object Argument
   * @return Envelope result
   * @throws DependencyException synchronously thrown runtime failures
   * @throws InvalidArgumentException synchronously thrown runtime failures
   */
  public Envelope callEnvelope(UnauthenticatedDeviceType unauthenticatedDeviceType)
    throws DependencyException, InvalidArgumentException {
    if (globalCallVisitor != null) {
      globalCallVisitor.apply(this);
    }
    try {
      if (dispatcher == null) {
        throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
      }
      // dispatchEnvelope is used so the result comes back in envelope form instead of as the
      // native object.
      return (Envelope) dispatcher.dispatchEnvelope(this, new Object[] {unauthenticatedDeviceType});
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
   * <p>Represented via the <em>putUnauthenticatedDeviceType</em> operation in the API model.</p>
   * @param unauthenticatedDeviceType Envelope argument
   * @return Envelope result
   * @throws DependencyException synchronously thrown runtime failures
   * @throws InvalidArgumentException synchronously thrown runtime failures
   */
  public Envelope callEnvelope(Envelope unauthenticatedDeviceType)
    throws DependencyException, InvalidArgumentException {
    if (globalCallVisitor != null) {
      globalCallVisitor.apply(this);
    }
    try {
      if (dispatcher == null) {
        throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
      }
      // Envelope in, Envelope out; the error handling is the same as in the other synchronous
      // variants.
      return (Envelope) dispatcher.dispatchEnvelope(this, new Object[] {unauthenticatedDeviceType});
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
   * <p>Represented literally via the <em>putUnauthenticatedDeviceType</em> operation in the API model.</p>
   * <p>The invocation is performed asynchronously; failures of the operation are reported through the
   * returned {@link Future}.</p>
   * @param unauthenticatedDeviceType native object Argument
   * @return Future with native object result
   */
  public Future<UnauthenticatedDeviceType> callAsync(UnauthenticatedDeviceType unauthenticatedDeviceType) {
    // The visitor is applied on the calling thread before dispatch, not when the Future completes.
    if (globalCallVisitor != null) {
      globalCallVisitor.apply(this);
    }
    try {
      if (dispatcher == null) {
        // Unlike the synchronous variants, this exception is caught by the Throwable clause below
        // and reaches the caller wrapped in InternalFailure.
        throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
      }
      // The cast is unchecked; the element type is only checked when a value is taken from the
      // Future.
      return (Future<UnauthenticatedDeviceType>) dispatcher.dispatchAsync(this, new Object[] {unauthenticatedDeviceType});
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InternalFailure(e);
    } catch (Throwable t) {
      // Every throwable from the dispatch step is wrapped, including the modelled service errors
      // and runtime exceptions. This is unlike the synchronous variants, which pass those through.
      throw new InternalFailure(t);
    }
  }

  /**
   * <p>Represented literally via the <em>putUnauthenticatedDeviceType</em> operation in the API model.</p>
   * <p>The invocation is performed asynchronously; the result or failure is passed to the continuation.</p>
   * @param unauthenticatedDeviceType native object Argument
   * @param continuation {@link Continuation} completed with the result or failed with the error
   */
  public void callAsync(UnauthenticatedDeviceType unauthenticatedDeviceType, final Continuation<UnauthenticatedDeviceType> continuation) {
    // Goes through the Future variant, so the visitor is applied once here. Failures of the
    // dispatch step are thrown from this method as InternalFailure and never reach the
    // continuation.
    Future<UnauthenticatedDeviceType> future = callAsync(unauthenticatedDeviceType);
    ListenableFuture<UnauthenticatedDeviceType> listenableFuture;
    // A future that is already listenable is used directly, which avoids the adapter below.
    if (future instanceof ListenableFuture) {
      listenableFuture = (ListenableFuture<UnauthenticatedDeviceType>) future;
    } else {
      // For a plain JDK Future, Guava's adapter has a pool thread wait on it, so completion can be
      // reported without a listener hook.
      listenableFuture = JdkFutureAdapters.listenInPoolThread(future);
    }
    // The callback runs on whichever thread completes the future, so the continuation must
    // tolerate being called from another thread. Exactly one of the two methods is called.
    Futures.addCallback(listenableFuture, new FutureCallback<UnauthenticatedDeviceType>() {
      @Override
      public void onFailure(Throwable t) {
        // Guava's addCallback passes the cause of an ExecutionException here, not the wrapper.
        continuation.fail(t);
      }

      @Override
      public void onSuccess(UnauthenticatedDeviceType result) {
        // The result may be null if the operation produced null; it is passed on unchanged.
        continuation.complete(result);
      }
    });
  }

  /**
   * <p>Represented via the <em>putUnauthenticatedDeviceType</em> operation in the API model.</p>
   * <p>The invocation is performed asynchronously; failures of the operation are reported through the
   * returned {@link Future}.</p>
   * @param unauthenticatedDeviceType Envelope argument
   * @return Future with native object result
   */
  public Future<UnauthenticatedDeviceType> callAsync(Envelope unauthenticatedDeviceType) {
    // Same flow as the native asynchronous overload, with an Envelope argument; the Future still
    // yields the native object.
    if (globalCallVisitor != null) {
      globalCallVisitor.apply(this);
    }
    try {
      if (dispatcher == null) {
        throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
      }
      return (Future<UnauthenticatedDeviceType>) dispatcher.dispatchAsync(this, new Object[] {unauthenticatedDeviceType});
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InternalFailure(e);
    } catch (Throwable t) {
      throw new InternalFailure(t);
    }
  }

  /**
   * <p>Represented via the <em>putUnauthenticatedDeviceType</em> operation in the API model.</p>
   * <p>The invocation is performed asynchronously; failures of the operation are reported through the
   * returned {@link Future}.</p>
   * @param unauthenticatedDeviceType native object Argument
   * @return Future with Envelope result
   */
  public Future<Envelope> callAsyncEnvelope(UnauthenticatedDeviceType unauthenticatedDeviceType) {
    // dispatchEnvelopeAsync is used so the Future yields an Envelope instead of the native object.
    if (globalCallVisitor != null) {
      globalCallVisitor.apply(this);
    }
    try {
      if (dispatcher == null) {
        throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
      }
      return (Future<Envelope>) dispatcher.dispatchEnvelopeAsync(this, new Object[] {unauthenticatedDeviceType});
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InternalFailure(e);
    } catch (Throwable t) {
      throw new InternalFailure(t);
    }
  }

  /**
   * <p>Represented via the <em>putUnauthenticatedDeviceType</em> operation in the API model.</p>
   * <p>The invocation is performed asynchronously; failures of the operation are reported through the
   * returned {@link Future}.</p>
   * @param unauthenticatedDeviceType Envelope Argument
   * @return Future with Envelope result
   */
  public Future<Envelope> callAsyncEnvelope(Envelope unauthenticatedDeviceType) {
    // Envelope in, Future of Envelope out; the wrapping rules are the same as in the other
    // asynchronous variants.
    if (globalCallVisitor != null) {
      globalCallVisitor.apply(this);
    }
    try {
      if (dispatcher == null) {
        throw new IllegalStateException("Calls must be instantiated via client.newXXXCall()");
      }
      return (Future<Envelope>) dispatcher.dispatchEnvelopeAsync(this, new Object[] {unauthenticatedDeviceType});
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InternalFailure(e);
    } catch (Throwable t) {
      throw new InternalFailure(t);
    }
  }


  /**
   * Adds an {@link CallAttachment} to the execution of the call.
   *
   * @see CallAttachment
   */
  @Override
  public PutUnauthenticatedDeviceTypeCall addAttachment(CallAttachment attachment) {
    // The base class does the work; the override only narrows the return type so calls can be
    // chained, as in call.addAttachment(a).call(arg).
    super.addAttachment(attachment);
    return this;
  }

  /**
   * Adds an attachment to the execution of the call.
   *
   * @deprecated
   */
  @Override
  @Deprecated
  public PutUnauthenticatedDeviceTypeCall addAttachment(Object attachment) {
    // Same chaining override for the deprecated Object form; storage is left to the base class.
    super.addAttachment(attachment);
    return this;
  }
}
