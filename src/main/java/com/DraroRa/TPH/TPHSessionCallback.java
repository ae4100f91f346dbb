package com.DraroRa.TPH;

/** Gets the answer to a packet: its bytes and length; an empty array when none came in time. */
public abstract class TPHSessionCallback {
    public abstract void onPacketReceived(byte[] packet, int length);
}
