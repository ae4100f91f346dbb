/*
 * Hands out a single-thread executor held in a static field, so every provider instance shares it.
 * get creates the executor lazily, and destroy shuts it down and clears the field. Both methods
 * lock on the class object, so creation and teardown never interleave.
 */
package com.amazon.dcp.ota;

import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.MagicExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This provider is used to share a single-thread ExecutorService across the OTA services.
 *
 */
public class ExecutorServiceProvider {

    private static final String TAG = ExecutorServiceProvider.class.getName();
    private static ExecutorService sExecutorService;

    @Inject
    public ExecutorServiceProvider() {
    }

    private void initializeIfNeeded() {
        // A shut-down executor is also replaced, so calling get after destroy or after an outside
        // shutdown yields a working executor.
        if(sExecutorService == null || sExecutorService.isShutdown()) {
            sExecutorService = MagicExecutors.newSingleThreadExecutor("ota_serv");
        }
    }

    public ExecutorService get() {
        synchronized (ExecutorServiceProvider.class) {
            initializeIfNeeded();
            return sExecutorService;
        }
    }

    /**
     * Shuts down the shared executor and waits until it has terminated.
     */
    public void destroy() {
        synchronized (ExecutorServiceProvider.class) {
            if (sExecutorService != null) {
                sExecutorService.shutdownNow();

                // Interrupts are swallowed and the wait is retried, so destroy blocks until all
                // running work stops. It holds the class lock meanwhile, which stalls any
                // concurrent get calls.
                while (true) {
                    try {
                        sExecutorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        break;
                    } catch(InterruptedException ie){
                        // Interrupts are ignored; the executor must actually stop.
                        Log.e(TAG,"Interrupt in onDestroy not allowed; we must actually stop. Ignoring...");
                        continue;
                    }
                }
                sExecutorService = null;
            }
        }
    }
}
