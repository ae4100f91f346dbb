package com.amazon.dcp.framework;

import java.util.concurrent.TimeUnit;

/**
 * Makes the waiting primitives the app blocks on, so tests can replace them.
 * Served as "dcp_synchronization_factory".
 */
public class SynchronizationFactory {
    public Sleeper newSleeper(String name) {
        return new Sleeper();
    }

    public static class Sleeper {
        public void sleep(long duration, TimeUnit unit) throws InterruptedException {
            unit.sleep(duration);
        }
    }
}
