package com.DraroRa.Metrics;

/** Severity of a DET event line. */
public enum LogLevel {
    LogLevelCritical("C"), LogLevelError("E"), LogLevelWarn("W"), LogLevelInfo("I"), LogLevelDebug("D"), LogLevelOff("O");

    private final String mCode;

    LogLevel(String code) {
        mCode = code;
    }

    /** The letter written into DET lines. */
    public String getCode() {
        return mCode;
    }
}
