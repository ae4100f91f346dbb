package com.DraroRa.Common;

import java.util.Random;

/**
 * Successive retry intervals: the first is the minimum, each next one doubles, up to the maximum. Each
 * interval is then moved at random by up to jitterPercent percent either way and kept within [min, max].
 */
public class ExponentialBackoffHelper {
    private final int mMinMs;
    private final int mMaxMs;
    private final int mJitterPercent;
    private final Random mRandom = new Random();
    private long mNextBaseMs;

    public ExponentialBackoffHelper(int minMs, int maxMs, int jitterPercent) {
        mMinMs = minMs;
        mMaxMs = maxMs;
        mJitterPercent = jitterPercent;
        mNextBaseMs = minMs;
    }

    public int nextRetryInterval() {
        long base = mNextBaseMs;
        mNextBaseMs = Math.min((long) mMaxMs, base * 2);
        long spread = base * mJitterPercent / 100;
        long interval = base + (spread > 0 ? (long) ((mRandom.nextDouble() * 2 - 1) * spread) : 0);
        return (int) Math.max(mMinMs, Math.min(mMaxMs, interval));
    }
}
