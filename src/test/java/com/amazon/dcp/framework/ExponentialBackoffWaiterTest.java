package com.amazon.dcp.framework;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExponentialBackoffWaiterTest {
    private final List<Long> mSleeps = new ArrayList<Long>();

    private final ServiceWrappingContext mContext = new ServiceWrappingContext(RuntimeEnvironment.getApplication()) {
        @Override
        public Object getSystemService(String name) {
            if ("dcp_synchronization_factory".equals(name)) {
                return new SynchronizationFactory() {
                    @Override
                    public Sleeper newSleeper(String sleeperName) {
                        return new Sleeper() {
                            @Override
                            public void sleep(long duration, TimeUnit unit) {
                                mSleeps.add(unit.toMillis(duration));
                            }
                        };
                    }
                };
            }
            return super.getSystemService(name);
        }
    };

    @Test
    public void waitsDoubleFromMinimumUpToMaximumAndResetStartsOver() throws InterruptedException {
        ExponentialBackoffWaiter waiter = new ExponentialBackoffWaiter(mContext, "test", 100L, 700L);
        for (int i = 0; i < 5; i++) {
            waiter.waitForNextInterval();
        }
        waiter.reset();
        waiter.waitForNextInterval();

        assertEquals(Arrays.asList(100L, 200L, 400L, 700L, 700L, 100L), mSleeps);
    }
}
