package com.amazon.dcp.ota;

/** Not enough space to install the update now; it is tried again later. */
public class OTAInsufficientSpaceException extends Exception {
    private final LegacyUpdate mUpdate;

    public OTAInsufficientSpaceException(LegacyUpdate update) {
        super("Insufficient space to install " + update);
        mUpdate = update;
    }

    public LegacyUpdate getUpdate() {
        return mUpdate;
    }
}
