package com.amazon.dcp.tph;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.DraroRa.TPH.ITPHSessionDelegate;
import com.DraroRa.TPH.TPHSessionCallback;
import com.DraroRa.TPH.TPHTransmissionInfo;
import com.amazon.dcp.metrics.MetricsTimer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This class implements the ITPHSessionDelegate.
 * 
 * It sends and receives packets using a DatagramSocket.
 * 
 * It also logs session activity and maintains a thread pool for asynchronous tasks.
 */
public class TPHSessionDelegate extends ITPHSessionDelegate {
    private static final String TAG = TPHSessionDelegate.class.getName();

    private DatagramSocket mSocket;

    /**
     * A single pool of four threads is shared by every delegate because it is static. Tasks beyond
     * four wait in its queue.
     */
    private static final Executor THREAD_POOL = Executors.newFixedThreadPool(4);

    private String mDeviceType;

    private String mTodoIntentAction;

    private ComponentName mComponentName;

    private Context mContext;

    /**
     * The first call always logs, because mLastDestination starts as null and equals() on it
     * returns false.
     */
    private long mLastSendingLogTimeNs = 0;

    private String mLastDestination;

    private long mLastPort;

    /**
     * 15 minutes is 900,000,000,000 ns.
     */
    private static final long SENDING_LOG_PERIOD_NS = TimeUnit.NANOSECONDS.convert(15,
            TimeUnit.MINUTES);

    /**
     * Create a TPHSessionDelegate.
     * 
     * @param socket A socket to use for packet transmission and reception.
     * @param context A context.
     * @param deviceType Human readable descriptor of the device type, used for logging and metrics.
     * @param todoIntentAction Action name to use for the TODO intent. May be null.
     * @param todoComponentName Component name of the service to which TODO intent will be sent.
     */
    public TPHSessionDelegate(DatagramSocket socket, Context context, String deviceType,
            String todoIntentAction, ComponentName todoComponentName) {
        mSocket = socket;
        mContext = context;
        mDeviceType = deviceType;
        mTodoIntentAction = todoIntentAction;
        mComponentName = todoComponentName;
    }

    @Override
    public void sendAndReceive(TPHTransmissionInfo info, TPHSessionCallback callback) {
        long currentTimeNs = System.nanoTime();
        // Logs only when the destination host or port changes, or when 15 minutes have passed
        // since the last log line, which keeps repeated sends from flooding the log. The nanoTime
        // difference stays correct even if the counter wraps.
        if (currentTimeNs - mLastSendingLogTimeNs > SENDING_LOG_PERIOD_NS
                || info.getDestinationPort() != mLastPort
                || !info.getDestinationIpAddressOrHost().equals(mLastDestination)) {
            mLastDestination = info.getDestinationIpAddressOrHost();
            mLastPort = info.getDestinationPort();
            mLastSendingLogTimeNs = currentTimeNs;
            Log.i(TAG, String.format("%s working with %s:%d", mDeviceType,
                    info.getDestinationIpAddressOrHost(), info.getDestinationPort()));
        }

        // The send and receive run on a pool thread, so the callback is also invoked from that
        // thread and never from the caller's.
        THREAD_POOL.execute(new UdpSendAndReceiveAsyncTask(callback, mSocket, info, mContext,
                mDeviceType));
    }

    /**
     * Logs Phone Home.
     * Sends the phone home intent and starts the TODO service.
     */
    @Override
    public void phoneHome(TPHSessionCallback callback) {
        Log.i(TAG, "TPH Phone Home: " + mDeviceType);
        TPHMetrics.reportTPHPhoneHome(mDeviceType);

        // Send sticky phone home broadcast intent.
        mContext.sendStickyBroadcast(TPHClient.createTphPhoneHomeIntent(mDeviceType));

        // Start the TODO service.
        final Intent todoRequestIntent = new Intent();
        // The action is optional. The component alone makes the intent explicit.
        if (mTodoIntentAction != null) {
            todoRequestIntent.setAction(mTodoIntentAction);
        }
        todoRequestIntent.setComponent(mComponentName);
        mContext.startService(todoRequestIntent);
    }

    /**
     * Sends and receives UDP packets.
     */
    private static class UdpSendAndReceiveAsyncTask implements Runnable {

        private final static String TAG = UdpSendAndReceiveAsyncTask.class.getName();

        private DatagramSocket mSocket;

        private InetAddress mDestinationInetAddress;

        private int mDestinationPort;

        private TPHTransmissionInfo mInfo;

        private TPHSessionCallback mCallback;

        private String mDeviceType;

        private Context mContext;

        public UdpSendAndReceiveAsyncTask(TPHSessionCallback callback, DatagramSocket socket,
                TPHTransmissionInfo info, Context context, String deviceType) {
            mSocket = socket;
            mCallback = callback;
            mInfo = new TPHTransmissionInfo(info);
            mContext = context;
            mDeviceType = deviceType;
        }

        @Override
        public void run() {
            // Stays null when an error occurs or no response is expected, and then the callback is
            // not called.
            byte[] receivedBytes = null;
            try {
                try {
                    // Time the DNS lookup of the default TPH host.
                    MetricsTimer dnsLookupTimer = null;
                    String destinationIpAddressOrHost = mInfo.getDestinationIpAddressOrHost();
                    try {
                        // Only this one host is timed. Other destinations resolve without a timer.
                        if (destinationIpAddressOrHost.equals("tph.example")) {
                            dnsLookupTimer = TPHMetrics.getDNSLookupTimer(mDeviceType);
                            dnsLookupTimer.start();
                        }

                        // Resolve the destination address.
                        mDestinationInetAddress = resolveIPAddress(destinationIpAddressOrHost);
                    } catch (UnknownHostException e) {
                        // The address is null and the port is 0 here because the destination was
                        // never resolved.
                        throw new TPHSessionException(e, "resolving destination of "
                                + destinationIpAddressOrHost, null, 0);
                    } finally {
                        // The timer is stopped even when resolution throws.
                        if (dnsLookupTimer != null) {
                            dnsLookupTimer.stop();
                        }
                    }

                    mDestinationPort = (int) mInfo.getDestinationPort();
                    Log.d(TAG, "Sending datagram to " + mDestinationInetAddress.getHostAddress()
                            + " : " + mDestinationPort + " (" + mDeviceType + ")");
                    try {
                        // The socket is connected per task and disconnected in the finally block
                        // below, so the next task can connect it to a different destination.
                        mSocket.connect(mDestinationInetAddress, mDestinationPort);

                        // Send the packet.
                        byte[] payload = mInfo.getPayloadBuffer();
                        DatagramPacket packet = new DatagramPacket(payload, payload.length,
                                mDestinationInetAddress, mDestinationPort);
                        // The receiver timeout is in seconds and is converted to milliseconds
                        // here. A value of 0 makes the socket block without limit, but in that
                        // case receiveDatagram never reads.
                        mSocket.setSoTimeout((int) getSocketTimeout());
                        mSocket.send(packet);

                    } catch (IOException e) {
                        throw new TPHSessionException(e, "sending datagram", mDestinationInetAddress,
                                mDestinationPort);
                    }

                    // Broadcast the sticky last packet intent.
                    mContext.sendStickyBroadcast(TPHClient.createTphLastPacketIntent());

                    // Receive a packet.
                    receivedBytes = receiveDatagram();
                } finally {
                    // Disconnect runs on every path, including failed sends and receives.
                    mSocket.disconnect();
                }

            } catch (TPHSessionException e) {
                Log.e(TAG, e.getMessage());
                TPHMetrics.reportTPHSessionException(e, mDeviceType);
                // After a session error the socket is closed, so later tasks that use it will fail
                // on send.
                mSocket.close();
            }

            // Hand the received packet to the callback.
            if (receivedBytes != null) {
                // An empty array from a timeout is still delivered, with length 0.
                mCallback.onPacketReceived(receivedBytes, receivedBytes.length);
            }
        }

        /**
         * Receive a datagram through mSocket. It will block until a packet is received, timing out
         * after the interval specified in mInfo.getReceiverTimeout().
         * 
         * @return The received datagram's byte contents, an empty array on timeout, or null if the
         *         receiver timeout is zero.
         * @throws TPHSessionException On network error.
         */
        private byte[] receiveDatagram() throws TPHSessionException {
            byte[] receivedBytes = null;
            // A receiver timeout of 0 means a goodbye message was sent and no reply is read.
            boolean expectNoResponse = (mInfo.getReceiverTimeout() == 0);
            if (expectNoResponse) {
                Log.d(TAG, "GoodBye Message sent, Closing Socket for " + mDeviceType);
            } else {
                try {
                    Log.d(TAG, "TPH listening for packets (" + mDeviceType + ")");
                    // The buffer size is cast to int. Bytes of a datagram longer than the buffer
                    // are discarded by DatagramSocket.
                    byte[] receivedMessage = new byte[(int) mInfo.getReceiverBufferSize()];
                    DatagramPacket packet = new DatagramPacket(receivedMessage,
                            receivedMessage.length);
                    mSocket.receive(packet);
                    // getData returns the whole buffer, so its length is the buffer size, not the
                    // length of the received datagram.
                    receivedBytes = Arrays.copyOf(packet.getData(), packet.getLength());

                } catch (SocketTimeoutException e) {
                    Log.v(TAG, "Did not receive any packets for (" + mDeviceType + ")");
                    // A timeout yields an empty array, which is kept distinct from the null
                    // returned when no reply is expected.
                    receivedBytes = new byte[0];
                } catch (IOException e) {
                    throw new TPHSessionException(e, "receiving datagram",
                            mDestinationInetAddress, mDestinationPort);
                }
                return receivedBytes;
            }
            return null;
        }

        /**
         * Resolve an IP address from a destination which may be an IP address or a host name.
         */
        protected InetAddress resolveIPAddress(String destination) throws UnknownHostException {
            // A literal IP address is parsed without a lookup. A host name triggers a DNS lookup
            // that may block.
            InetAddress destinationInetAddress = InetAddress.getByName(destination);
            return destinationInetAddress;
        }

        /**
         * Get the socket timeout, in milliseconds. If set to zero, caution: can wait indefinitely.
         */
        protected long getSocketTimeout() {
            // Example: a receiver timeout of 5 seconds gives 5000 ms. The long value is truncated
            // to int first.
            return TimeUnit.MILLISECONDS.convert((int) mInfo.getReceiverTimeout(),
                    TimeUnit.SECONDS);
        }
    }
}
