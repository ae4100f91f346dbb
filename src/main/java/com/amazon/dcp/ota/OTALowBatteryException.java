package com.amazon.dcp.ota;

/** The battery is too low to install now; the install is tried again later. */
public class OTALowBatteryException extends Exception {
    public OTALowBatteryException() {
        super("Battery too low to install");
    }
}
