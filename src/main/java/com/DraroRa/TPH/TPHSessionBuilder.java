/*
 * Collects the device's address, port, type and serial through setters, checks them in canBuild,
 * and build() turns them into a TPHSession.
 */
package com.DraroRa.TPH;

import java.net.InetAddress;

/** Collects what a session tells the push host about the device. The MAC address may be unknown. */
public class TPHSessionBuilder {
    private InetAddress mClientIp;
    private String mClientMac;
    private int mClientPort;
    private String mDeviceType;
    private String mSerial;

    public void setClientIpAddress(InetAddress ip) {
        mClientIp = ip;
    }

    public void setClientMacAddress(String mac) {
        mClientMac = mac;
    }

    public void setClientPort(int port) {
        mClientPort = port;
    }

    public void setDeviceType(String deviceType) {
        mDeviceType = deviceType;
    }

    public void setDeviceSerialNumber(String serial) {
        mSerial = serial;
    }

    /**
     * The port must be positive, and the type and serial must be non-empty; the MAC address is not
     * required.
     */
    public boolean canBuild() {
        return mClientIp != null && mClientPort > 0 && mDeviceType != null && !mDeviceType.isEmpty()
                && mSerial != null && !mSerial.isEmpty();
    }

    public TPHSession build() {
        if (!canBuild()) {
            throw new IllegalStateException("Incomplete TPH session parameters");
        }
        // The IP is passed on as text through getHostAddress, and a missing MAC becomes "", so the
        // HELLO line always has all its words.
        return new TPHSession(mClientIp.getHostAddress(), mClientMac == null ? "" : mClientMac, mClientPort,
                mDeviceType, mSerial);
    }
}
