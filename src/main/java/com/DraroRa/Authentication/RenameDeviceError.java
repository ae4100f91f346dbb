/*
 * Wraps the kind of failure a rename device answer reported, as its parser sets it.
 */
package com.DraroRa.Authentication;

public class RenameDeviceError {
    private final RenameDeviceErrorType mType;

    public RenameDeviceError(RenameDeviceErrorType type) {
        mType = type;
    }

    public RenameDeviceErrorType getType() {
        return mType;
    }
}
