package com.DraroRa.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExponentialBackoffHelperTest {
    @Test
    public void intervalsDoubleFromMinUpToMaxWithinTheJitter() {
        ExponentialBackoffHelper exact = new ExponentialBackoffHelper(100, 1000, 0);
        int[] expected = {100, 200, 400, 800, 1000, 1000};
        for (int e : expected) {
            assertEquals(e, exact.nextRetryInterval());
        }
        ExponentialBackoffHelper jittered = new ExponentialBackoffHelper(300000, 86400000, 30);
        long base = 300000;
        for (int i = 0; i < 12; i++) {
            int interval = jittered.nextRetryInterval();
            assertTrue(interval >= Math.max(300000, base * 7 / 10) && interval <= Math.min(86400000, base * 13 / 10));
            base = Math.min(86400000, base * 2);
        }
    }
}
