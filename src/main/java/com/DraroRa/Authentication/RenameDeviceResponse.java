package com.DraroRa.Authentication;

/** Either the name the service gave the device, or an error. */
public class RenameDeviceResponse {
    private final String mDeviceName;
    private final RenameDeviceError mError;

    public RenameDeviceResponse(String deviceName, RenameDeviceError error) {
        mDeviceName = deviceName;
        mError = error;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /** Null on success. */
    public RenameDeviceError getError() {
        return mError;
    }
}
