package com.DraroRa.Common;

/** A software version as the services exchange it: plain text. */
public class SoftwareVersion {
    private final String mVersion;

    public SoftwareVersion(String version) {
        mVersion = version;
    }

    public String getString() {
        return mVersion;
    }

    @Override
    public String toString() {
        return mVersion;
    }
}
