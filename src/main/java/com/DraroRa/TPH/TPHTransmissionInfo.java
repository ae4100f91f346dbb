/*
 * Carries one packet's destination, payload, answer timeout and buffer size unchanged from
 * TPHSession to the delegate; only the copy constructor duplicates the payload bytes.
 */
package com.DraroRa.TPH;

/** One packet to send: destination, payload, how long to wait for an answer (s) and its buffer size. */
public class TPHTransmissionInfo {
    private final String mDestination;
    private final long mPort;
    private final byte[] mPayload;
    /**
     * Given in seconds; the delegate reads no answer when it is 0, as with GOODBYE.
     */
    private final long mReceiverTimeout;
    private final long mReceiverBufferSize;

    public TPHTransmissionInfo(String destinationIpAddressOrHost, long destinationPort, byte[] payload,
            long receiverTimeoutSeconds, long receiverBufferSize) {
        mDestination = destinationIpAddressOrHost;
        mPort = destinationPort;
        mPayload = payload;
        mReceiverTimeout = receiverTimeoutSeconds;
        mReceiverBufferSize = receiverBufferSize;
    }

    /**
     * Clones the payload so the copy's bytes are independent; the other fields are immutable
     * values.
     */
    public TPHTransmissionInfo(TPHTransmissionInfo other) {
        this(other.mDestination, other.mPort, other.mPayload.clone(), other.mReceiverTimeout,
                other.mReceiverBufferSize);
    }

    public String getDestinationIpAddressOrHost() {
        return mDestination;
    }

    public long getDestinationPort() {
        return mPort;
    }

    /**
     * Returns the held array itself, so changes made to it are seen by every user of this object.
     */
    public byte[] getPayloadBuffer() {
        return mPayload;
    }

    public long getReceiverTimeout() {
        return mReceiverTimeout;
    }

    public long getReceiverBufferSize() {
        return mReceiverBufferSize;
    }
}
