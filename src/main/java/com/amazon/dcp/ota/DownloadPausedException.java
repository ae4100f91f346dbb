package com.amazon.dcp.ota;

/**
 * This exception is thrown when the request to download an application is
 * interrupted by some temporary disruption such as a network outage. This does
 * not signify a failure of the download itself, it is meant to indicate that
 * the download can be started or continued later, once the disruption is over.
 */
public class DownloadPausedException extends Exception {

    /**
     * Constructor
     * 
     * @param reason
     *            the reason why the download was paused
     */
    public DownloadPausedException(PauseReason reason) {
        super(reason.toString());
    }

    /**
     * Enumeration representing the reason for the download pause.
     */
    public enum PauseReason {
        /** Awaiting network communication */
        WaitingForNetwork,

        /** An unknown reason prevented the download */
        Unknown,
    }

}
