/*
 * Runs the session as a chain of timer tasks and answer callbacks. start() sends HELLO, a valid
 * WELCOME schedules keep-alives at the host's interval, and each answer schedules the next step.
 * All scheduling goes through schedule(), which acts only while mRunning is set, so end() stops
 * the chain by clearing the flag and shutting the timer down. Sending and receiving are left
 * entirely to the delegate, and state changes are reported to the listener.
 */
package com.DraroRa.TPH;

import android.util.Log;

import com.amazon.dcp.settings.SettingLong;
import com.amazon.dcp.settings.SettingString;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A device's session with the push host, over UDP through the delegate. Packets are single
 * UTF-8 text lines:
 * <pre>
 * device: TPH1 HELLO type serial ip port mac   host: TPH1 WELCOME keepAliveSeconds
 * device: TPH1 KEEPALIVE type serial           host: TPH1 ACK | TPH1 PHONEHOME
 * device: TPH1 GOODBYE type serial             (no answer)
 * </pre>
 * A host asking for PHONEHOME gets the delegate's phoneHome. An unanswered or refused handshake is
 * retried after the retry delay; three unanswered keep-alives start a new handshake.
 */
public class TPHSession {
    private static final String TAG = TPHSession.class.getName();
    /**
     * The settings are read at each send, so changes take effect on the next packet or retry.
     */
    static final SettingString HOST = new SettingString("com.amazon.dcp.tph.host", "tph.example");
    static final SettingLong PORT = new SettingLong("com.amazon.dcp.tph.port", 40317);
    static final SettingLong RECEIVER_TIMEOUT_S = new SettingLong("com.amazon.dcp.tph.receiver_timeout_s", 10);
    static final SettingLong RETRY_DELAY_S = new SettingLong("com.amazon.dcp.tph.retry_delay_s", 60);
    /**
     * Receive buffer size handed to the delegate with every packet.
     */
    static final int BUFFER_SIZE = 512;
    static final int MAX_MISSED_KEEP_ALIVES = 3;

    private final String mClientIp;
    private final String mClientMac;
    private final int mClientPort;
    private final String mDeviceType;
    private final String mSerial;
    private ITPHSessionDelegate mDelegate;
    private ITPHStateChangeListener mListener;
    private ScheduledExecutorService mTimer;
    /**
     * The delay between keep-alives, taken from the last WELCOME and always positive once set.
     */
    private long mKeepAliveSeconds;
    private int mMissedKeepAlives;
    /**
     * Volatile because answer() reads it from callback threads without taking the lock.
     */
    private volatile boolean mRunning;

    TPHSession(String clientIp, String clientMac, int clientPort, String deviceType, String serial) {
        mClientIp = clientIp;
        mClientMac = clientMac;
        mClientPort = clientPort;
        mDeviceType = deviceType;
        mSerial = serial;
    }

    public void setSessionDelegate(ITPHSessionDelegate delegate) {
        mDelegate = delegate;
    }

    public void setStateChangeListener(ITPHStateChangeListener listener) {
        mListener = listener;
    }

    public boolean canStart() {
        return mDelegate != null && mListener != null && !mRunning;
    }

    /**
     * A new executor is made on each start, so an ended session can be started again.
     */
    public synchronized void start() {
        if (!canStart()) {
            Log.e(TAG, "Session cannot start for " + mDeviceType);
            return;
        }
        mRunning = true;
        mTimer = Executors.newSingleThreadScheduledExecutor();
        handshake();
    }

    /** Stops the session and says goodbye to the host. */
    public synchronized void end() {
        if (!mRunning) {
            return;
        }
        // Clearing the flag first makes answer() return no words and schedule() do nothing for
        // callbacks still in flight.
        mRunning = false;
        mTimer.shutdownNow();
        // A timeout of 0 with a null callback means the delegate reads no answer to GOODBYE.
        send("GOODBYE " + mDeviceType + " " + mSerial, 0, null);
    }

    private void handshake() {
        mListener.stateHasChanged(TPHSessionState.TPHSessionStateHandshake);
        send("HELLO " + mDeviceType + " " + mSerial + " " + mClientIp + " " + mClientPort + " " + mClientMac,
                RECEIVER_TIMEOUT_S.getValue(), new TPHSessionCallback() {
                    @Override
                    public void onPacketReceived(byte[] packet, int length) {
                        // For example "TPH1 WELCOME 300" gives 300-second keep-alives, while "TPH1
                        // WELCOME 0", a non-number or a missing answer all lead to a retry.
                        String[] answer = answer(packet, length);
                        long keepAlive = -1;
                        if (answer.length == 3 && "WELCOME".equals(answer[1])) {
                            try {
                                keepAlive = Long.parseLong(answer[2]);
                            } catch (NumberFormatException e) {
                                keepAlive = -1;
                            }
                        }
                        if (keepAlive <= 0) {
                            Log.w(TAG, "Handshake not answered for " + mDeviceType + ", retrying");
                            // The retry goes through the timer, so the handshake is not repeated
                            // on the callback's thread, and nothing is scheduled once the session
                            // has ended.
                            schedule(new Runnable() {
                                @Override
                                public void run() {
                                    handshake();
                                }
                            }, RETRY_DELAY_S.getValue());
                            return;
                        }
                        mKeepAliveSeconds = keepAlive;
                        mMissedKeepAlives = 0;
                        mListener.stateHasChanged(TPHSessionState.TPHSessionStateKeepAlive);
                        scheduleKeepAlive();
                    }
                });
    }

    private void scheduleKeepAlive() {
        schedule(new Runnable() {
            @Override
            public void run() {
                keepAlive();
            }
        }, mKeepAliveSeconds);
    }

    private void keepAlive() {
        send("KEEPALIVE " + mDeviceType + " " + mSerial, RECEIVER_TIMEOUT_S.getValue(), new TPHSessionCallback() {
            @Override
            public void onPacketReceived(byte[] packet, int length) {
                String[] answer = answer(packet, length);
                // The answer must be exactly two words, as in "TPH1 ACK"; a timeout arrives as an
                // empty packet, so it gives "" and counts as missed.
                String word = answer.length == 2 ? answer[1] : "";
                if ("PHONEHOME".equals(word)) {
                    mMissedKeepAlives = 0;
                    // This same callback is handed to phoneHome, so whatever the delegate passes
                    // back to it is judged like a keep-alive answer.
                    mDelegate.phoneHome(this);
                } else if ("ACK".equals(word)) {
                    mMissedKeepAlives = 0;
                } else if (++mMissedKeepAlives >= MAX_MISSED_KEEP_ALIVES) {
                    schedule(new Runnable() {
                        @Override
                        public void run() {
                            handshake();
                        }
                    }, 0);
                    return;
                }
                scheduleKeepAlive();
            }
        });
    }

    private void send(String line, long receiverTimeout, TPHSessionCallback callback) {
        // Every packet carries the TPH1 prefix that answer() expects on replies.
        byte[] payload = ("TPH1 " + line).getBytes(StandardCharsets.UTF_8);
        mDelegate.sendAndReceive(new TPHTransmissionInfo(HOST.getValue(), PORT.getValue(), payload, receiverTimeout,
                BUFFER_SIZE), callback);
    }

    /**
     * Synchronized with end(), so a task is scheduled only while the executor is still running.
     */
    private synchronized void schedule(Runnable task, long delaySeconds) {
        if (mRunning) {
            mTimer.schedule(task, delaySeconds, TimeUnit.SECONDS);
        }
    }

    /** The answer's words; none for an empty or foreign packet. */
    private String[] answer(byte[] packet, int length) {
        // After end, late answers come back as no words, and the callers then schedule nothing.
        if (!mRunning) {
            return new String[0];
        }
        // Splitting on a single space means "TPH1" alone, or any packet that does not start with
        // TPH1, gives no words.
        String[] words = new String(packet, 0, length, StandardCharsets.UTF_8).split(" ");
        return words.length > 1 && "TPH1".equals(words[0]) ? words : new String[0];
    }
}
