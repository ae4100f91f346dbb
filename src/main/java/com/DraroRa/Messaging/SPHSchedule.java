package com.DraroRa.Messaging;

import java.util.ArrayList;
import java.util.List;

/** Scheduled phone home times: single times and repeating ones (start + k * interval), epoch seconds. */
public class SPHSchedule {
    private final List<long[]> mEntries = new ArrayList<long[]>();

    void add(long start, long interval) {
        mEntries.add(new long[] {start, interval});
    }

    /** The first scheduled time after now, in epoch seconds; 0 when there is none. */
    public int getNextScheduledTime() {
        return (int) getNextScheduledTime(System.currentTimeMillis() / 1000);
    }

    long getNextScheduledTime(long now) {
        long next = 0;
        for (long[] entry : mEntries) {
            long time = entry[0];
            if (time <= now && entry[1] > 0) {
                time += ((now - time) / entry[1] + 1) * entry[1];
            }
            if (time > now && (next == 0 || time < next)) {
                next = time;
            }
        }
        return next;
    }
}
