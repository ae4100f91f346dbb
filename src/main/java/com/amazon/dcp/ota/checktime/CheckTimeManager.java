package com.amazon.dcp.ota.checktime;

import android.content.Context;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.factories.IntentFactory;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.SystemWrapper;
import com.amazon.dcp.framework.webrpc.ExecutionResult;
import com.amazon.dcp.ota.RemoteSettingsFactory;
import com.amazon.devicesoftwaretracking.GetUpdateContainer;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Schedules update checks: it records when the last check ran, works out when the next one is due
 * and announces changes by broadcast.
 */
public class CheckTimeManager {

    private static final String CALL_AFTER_HEADER = "X-ADP-Call-After";
    /** The setting key for the threshold (in seconds) under which a previous check counts as recent */
    static final String RECENT_CHECK_TIME_THRESHOLD_SECONDS_KEY = "ota_recent_check_time_threshold_seconds";
    private static final long RECENT_CHECK_TIME_THRESHOLD_SECONDS_DEFAULT_VALUE = 60;
    /** The feature flag key to determine the default update offset period **/
    public static final String DEFAULT_CHECK_OFFSET_MILLIS_KEY = "ota.default_check_offset_millis";
    public static final long DEFAULT_CHECK_OFFSET_MILLIS_DEFAULT_VALUE =
            TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
    /** The feature flag key to determine the default update offset jitter window **/
    static final String DEFAULT_CHECK_JITTER_MILLIS_KEY = "ota.default_check_jitter_millis";
    static final long DEFAULT_CHECK_JITTER_MILLIS_DEFAULT_VALUE =
            TimeUnit.MILLISECONDS.convert(6, TimeUnit.HOURS);
    /** The feature flag key to enable/disable server dictated GetUpdate check timing **/
    static final String IGNORE_SERVER_CALLBACK_TIME_KEY = "ota.ignore_server_callback_time";
    static final boolean IGNORE_SERVER_CALLBACK_TIME_DEFAULT_VALUE = false;
    /** The permission required to receive the ACTION_NEXT_CHECK_TIME_CHANGED broadcast */
    static final String PERMISSION_NEXT_CHECK_TIME_CHANGED =
            "com.amazon.dcp.ota.permission.NEXT_CHECK_TIME_CHANGED";
    /** The key to identify when we set or reset the next check time **/
    static final String ACTION_NEXT_CHECK_TIME_CHANGED =
            "com.amazon.dcp.ota.action.NEXT_CHECK_TIME_CHANGED";

    private final Context mContext;
    private final DCPLog mLog;
    private final CheckTimeStorage mCheckTimeStorage;
    private final SystemWrapper mSystem;
    private final RemoteSettingsFactory mSettings;
    private final IntentFactory mIntentFactory;
    /**
     * Used only to pick the jitter added to the default check offset.
     */
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * Constructs a new CheckTimeManager.
     *
     * @param context this android context, used to send broadcasts
     * @param log the logger for this object
     * @param checkTimeStorage the storage that this object will use to retrieve/store the next
     *                         check time
     * @param system wrapper for access to platform utilities.
     * @param settings manages access to feature flags
     * @param intentFactory the intent factory that will allow this object to create intents with
     */
    @Inject
    public CheckTimeManager(
            final Context context,
            final DCPLog log,
            final CheckTimeStorage checkTimeStorage,
            final SystemWrapper system,
            final RemoteSettingsFactory settings,
            final IntentFactory intentFactory) {
        this.mContext = context;
        this.mLog = log;
        this.mCheckTimeStorage = checkTimeStorage;
        this.mSystem = system;
        this.mSettings = settings;
        this.mIntentFactory = intentFactory;
    }

    /**
     * @return Whether or not we have checked recently.
     */
    public boolean updatesCheckHappenedRecently() {
        final long lastCheckTime = mCheckTimeStorage.getLastCheckTimeInMillis();

        // A last check time of 0 (never checked) gives a huge difference, so it is not recent. A
        // last check time in the future gives a negative difference, which counts as recent.
        final long difference =
                mSystem.currentTimeMillis() - lastCheckTime;
        // Conversion truncates: 59 999 ms becomes 59 s, which is recent under the default 60 s
        // threshold, while 60 000 ms is not.
        final long differenceSeconds =
                TimeUnit.SECONDS.convert(difference, TimeUnit.MILLISECONDS);

        final long recentCheckThresholdSeconds =
                mSettings.createSettingLong(
                        RECENT_CHECK_TIME_THRESHOLD_SECONDS_KEY,
                        RECENT_CHECK_TIME_THRESHOLD_SECONDS_DEFAULT_VALUE).getValue();

        return differenceSeconds < recentCheckThresholdSeconds;
    }

    /**
     * Sets the most recent check time to now.
     */
    public void setLastCheckTimeToNow() {
        mCheckTimeStorage.setLastCheckTimeInMillis(mSystem.currentTimeMillis());
    }

    /**
     * Sets the next check time using the offset.
     *
     * @param offsetMillis an offset from the current time in milliseconds
     */
    public void setNextCheckTimeUsingOffset(final long offsetMillis) {
        // Float division for logging only: 21 600 000 ms gives "6.00 hours".
        mLog.i("Next update check will be in %.2f hours",
                (offsetMillis * 1.0f) / TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS));

        // Stored as an absolute wall-clock time, so a negative offset schedules the check in the
        // past, making it due at once.
        mCheckTimeStorage.setNextCheckTimeInMillis(mSystem.currentTimeMillis() + offsetMillis);
    }

    /**
     * Sets the next check time using the default offset.
     */
    public void setNextCheckTimeUsingDefaultOffset() {
        setNextCheckTimeUsingOffset(getJitteredDefaultOffsetMillis());
    }

    /**
     * Returns the most recent check time in millis.
     * @return the most recent check time in millis
     */
    public long getLastCheckTimeInMillis() {
        return mCheckTimeStorage.getLastCheckTimeInMillis();
    }

    /**
     * Return the next check time in millis.
     * @return the next check time in millis
     */
    public long getNextCheckTimeInMillis() {
        return mCheckTimeStorage.getNextCheckTimeInMillis();
    }

    /**
     * Examines the result for the server's next callback time preference and sets
     * the local scheduler appropriately. Broadcasts an intent to reflect
     * that the check time has changed.
     *
     * @param result The result of a GetUpdate request.
     */
    public void setNextCheckTimeFromResult(final ExecutionResult<GetUpdateContainer> result) {
        final boolean shouldIgnoreServerCallbackTime =
                mSettings.createSettingBoolean(
                        IGNORE_SERVER_CALLBACK_TIME_KEY,
                        IGNORE_SERVER_CALLBACK_TIME_DEFAULT_VALUE).getValue();

        final Map<String, List<String>> headers = result.getHeaders();

        // The server's header is honoured only while the ignore flag is off, and only its first
        // value is read.
        if (!shouldIgnoreServerCallbackTime && headers.containsKey(CALL_AFTER_HEADER)) {
            // A non-numeric or out-of-int-range value throws NumberFormatException, and an empty
            // value list throws IndexOutOfBoundsException. Either way no next time is stored and
            // no broadcast is sent.
            final long callbackAfterSecs = Integer.parseInt(headers.get(CALL_AFTER_HEADER).get(0));
            // For example, a header of 3600 becomes 3 600 000 ms, one hour.
            final long callbackAfterMillis = TimeUnit.MILLISECONDS.convert(
                    callbackAfterSecs, TimeUnit.SECONDS);
            setNextCheckTimeUsingOffset(callbackAfterMillis);
        } else {
            setNextCheckTimeUsingDefaultOffset();
        }

        // Sent after either branch; only receivers holding the permission get it.
        mContext.sendBroadcast(mIntentFactory.create(ACTION_NEXT_CHECK_TIME_CHANGED),
                PERMISSION_NEXT_CHECK_TIME_CHANGED);
    }

    /**
     * nextLong() % jitter lies strictly between -|jitter| and |jitter|, so the defaults give 24 h
     * plus or minus just under 6 h, between 18 and 30 hours.
     */
    private long getJitteredDefaultOffsetMillis() {
        long jitter = mSettings.createSettingLong(DEFAULT_CHECK_JITTER_MILLIS_KEY,
                        DEFAULT_CHECK_JITTER_MILLIS_DEFAULT_VALUE).getValue();
        // Avoid a modulo by zero below
        if (jitter == 0) {
            jitter = 1;
        }

        return mSettings.createSettingLong(DEFAULT_CHECK_OFFSET_MILLIS_KEY,
                DEFAULT_CHECK_OFFSET_MILLIS_DEFAULT_VALUE).getValue() + (mRandom.nextLong() % jitter);
    }
}
