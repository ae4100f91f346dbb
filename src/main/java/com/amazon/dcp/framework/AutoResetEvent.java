package com.amazon.dcp.framework;

import java.util.concurrent.TimeUnit;

/**
 * A signal that releases one waiter and then resets. A signal given while nobody waits is kept
 * until the next wait.
 */
public class AutoResetEvent {
    private boolean mSignalled;

    public synchronized void signalEvent() {
        mSignalled = true;
        notify();
    }

    public synchronized void waitEvent() throws InterruptedException {
        while (!mSignalled) {
            wait();
        }
        mSignalled = false;
    }

    /** @return true if signalled, false if the time ran out first */
    public synchronized boolean waitEvent(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!mSignalled) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        mSignalled = false;
        return true;
    }
}
