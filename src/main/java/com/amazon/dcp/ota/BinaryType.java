/*
 * Lists the binary kinds FULL, DIFF, UNKNOWN and EMPTY, and each one prints as its own name
 * through toString.
 */
package com.amazon.dcp.ota;

public enum BinaryType {
    FULL("FULL"),
    DIFF("DIFF"),
    UNKNOWN("UNKNOWN"),
    EMPTY("EMPTY");

    private final String mBinaryType;

    private BinaryType(String binaryType) {
        this.mBinaryType = binaryType;
    }

    @Override
    public String toString() {
        return mBinaryType;
    }
}
