package com.amazon.dcp.ota;

/** Why an update check was made. */
public enum UpdateCheckReason {
    Scheduled, Manual
}
