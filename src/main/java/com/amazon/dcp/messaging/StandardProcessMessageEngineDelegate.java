/*
 * Receives ProcessMessagesEngine callbacks and makes sure the completion runnable is posted at
 * most once. It is posted when every message is processed, when the engine reports any error, or
 * when the timeout fires. The Handler is bound to the Looper of the thread that builds this
 * object, so both the timeout and the completion runnable run on that thread. mComplete is the
 * single flag shared by the three completion paths.
 */
package com.amazon.dcp.messaging;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.DraroRa.Messaging.IProcessMessagesEngineDelegate;
import com.DraroRa.Messaging.ProcessMessagesEngine;
import com.DraroRa.Messaging.ProcessMessagesError;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class StandardProcessMessageEngineDelegate extends IProcessMessagesEngineDelegate {

    private static final String TAG = StandardProcessMessageEngineDelegate.class.getName();

    private final List<IAndroidMessageHandler> mMessageHandlers;
    private final Runnable mOnCompleteRunnable;
    /**
     * Bound to the constructing thread's Looper, which the constructor check guarantees exists.
     */
    private final Handler mHandler;
    /**
     * Set once by compareAndSet; it is never set when mOnCompleteRunnable is null.
     */
    private final AtomicBoolean mComplete = new AtomicBoolean(false);

    /**
     * Creates a new instance of {@link StandardProcessMessageEngineDelegate}.
     * @param messageHandlers The set of message handlers that are passed messages.
     * @param onCompleteRunnable (optional) A runnable that will run when the {@link ProcessMessagesEngine}
     *                           is completed.
     * @throws UnsupportedOperationException if called on a thread with no Looper.
     */
    public StandardProcessMessageEngineDelegate(List<IAndroidMessageHandler> messageHandlers, Runnable onCompleteRunnable) {
        if (Looper.myLooper() == null) {
            throw new UnsupportedOperationException("Cannot use this on a thread without a looper");
        }

        mMessageHandlers = messageHandlers;
        mOnCompleteRunnable = onCompleteRunnable;
        mHandler = new Handler();
    }

    @Override
    public void processedMessages(ProcessMessagesEngine processMessagesEngine, long numberOfMessagesProcessed, long totalNumberOfMessages) {
        Log.v(TAG, String.format("Processed %d messages of %d total messages",
            numberOfMessagesProcessed, totalNumberOfMessages));

        // The messages have all been processed... We are now allowed to do the work.
        if(numberOfMessagesProcessed >= totalNumberOfMessages) {
            MessagingMetrics.processMessagesSuccess();
            onComplete();
        }
    }

    @Override
    public void allMessagesReceived(ProcessMessagesEngine processMessagesEngin) {
        Log.v(TAG, "All messages received.");
    }

    @Override
    public void processMessagesFailed(ProcessMessagesEngine processMessagesEngine, ProcessMessagesError processMessagesError) {
        MessagingMetrics.processMessagesFailure(processMessagesError);

        String errorMessage;
        switch(processMessagesError){
            case ProcessMessagesErrorAuthenticationFailed:
                errorMessage = "Process messages failed because you are not authenticated.";
                break;
            case ProcessMessagesErrorServerError:
                errorMessage = "Process messages failed because of a server error.";
                break;
            case ProcessMessagesErrorNetworkError:
                errorMessage = "Process messages failed because we could not access amazon servers.";
                break;
            default:
                errorMessage = "Process messages failed because of an unrecognized error.";
                break;
        }

        Log.e(TAG, errorMessage);
        // Every error goes down the same completion path as success, so the pull still finishes.
        onComplete(); // All error codes here are fatal... so we'll just call complete here
    }

    public void setTimeout(long timeoutMs) {
        // Each call posts another timeout, and none is removed when the pull completes.
        mHandler.postDelayed(mOnTimeoutRunnable, timeoutMs);
    }

    private final Runnable mOnTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            MessagingMetrics.processMessagesTimeout();

            // Every handler is told about the timeout even if the pull has already finished; only
            // the completion runnable is guarded.
            for (IAndroidMessageHandler handler : mMessageHandlers) {
                handler.onTimeout();
            }

            onComplete();
        }
    };

    private void onComplete() {
        if (mOnCompleteRunnable != null) {
            // The first of success, failure or timeout to get here posts the runnable; later
            // callers only log a warning.
            if (mComplete.compareAndSet(false, true)) {
                mHandler.post(mOnCompleteRunnable);
            } else {
                Log.w(TAG, "ProcessMessageEngineOnComplete already complete. Skipping completion runnable.");
            }
        }
    }

    Runnable getOnCompleteRunnable() {
        return mOnCompleteRunnable;
    }

}
