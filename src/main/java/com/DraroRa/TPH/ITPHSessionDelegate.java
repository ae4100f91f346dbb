package com.DraroRa.TPH;

/** Does a session's I/O: sends a packet and hands back the answer, and phones home. */
public abstract class ITPHSessionDelegate {
    /** With a receiver timeout of 0 no answer is read and the callback is not called. */
    public abstract void sendAndReceive(TPHTransmissionInfo info, TPHSessionCallback callback);

    public abstract void phoneHome(TPHSessionCallback callback);
}
