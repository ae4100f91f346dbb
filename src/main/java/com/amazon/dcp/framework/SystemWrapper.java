package com.amazon.dcp.framework;

import android.os.SystemClock;

import java.util.Date;

/**
 * Clock access that can be replaced in tests. Served as "dcp_system".
 */
public class SystemWrapper {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public Date newDate() {
        return new Date(currentTimeMillis());
    }
}
