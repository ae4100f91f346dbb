/*
 * Builds single-thread executors whose worker thread carries a name the caller chooses.
 */
package com.amazon.dcp.framework;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class MagicExecutors {
    private MagicExecutors() {
    }

    /** A single-thread executor whose thread carries the given name. */
    public static ExecutorService newSingleThreadExecutor(final String threadName) {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Every thread from this factory gets the same name, so a replacement thread
                // started after a task crash keeps it.
                return new Thread(r, threadName);
            }
        });
    }
}
