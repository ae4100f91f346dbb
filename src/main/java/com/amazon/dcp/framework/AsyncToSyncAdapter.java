package com.amazon.dcp.framework;

import java.util.concurrent.CountDownLatch;

/**
 * Runs an asynchronous operation as a blocking Runnable: run() starts it and returns once
 * asyncOperationComplete() was called (from any thread, even before run() waits).
 */
public abstract class AsyncToSyncAdapter implements Runnable {
    private final CountDownLatch mDone = new CountDownLatch(1);

    protected abstract void startAsyncOperation();

    public void asyncOperationComplete() {
        mDone.countDown();
    }

    @Override
    public void run() {
        startAsyncOperation();
        try {
            mDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
