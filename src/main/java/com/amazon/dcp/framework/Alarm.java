package com.amazon.dcp.framework;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.UUID;

/**
 * Blocks a thread until an alarm broadcast is received
 */
public class Alarm
{
    private static final String TAG = Alarm.class.getName();
    private static final String ACTION_BASE = TAG + ".";

    private ServiceWrappingContext mContext;
    private SystemWrapper mSystem;
    private AlarmManagerWrapper mAlarmManager;
    private AutoResetEvent mBroadcastReceived = new AutoResetEvent();
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, intent.getAction());

            mBroadcastReceived.signalEvent();
        }
    };

    /**
     * Constructor
     * @param context Context used to look up the system and alarm services
     */
    public Alarm(ServiceWrappingContext context)
    {
        mContext = context;
        mSystem = (SystemWrapper)mContext.getSystemService("dcp_system");
        mAlarmManager = (AlarmManagerWrapper)mContext.getSystemService("dcp_alarm");
    }

    /**
     * Blocks the calling thread until the time delay milliseconds have elapsed
     * since the method call. On return, the receiver will have been unregistered.
     * @param delayMillis The delay in milliseconds before waking up
     * @throws InterruptedException if the thread is interrupted before the alarm
     * fires
     */
    public void wakeUpIn(long delayMillis) throws InterruptedException
    {
        // A fresh random action per call means only this call's alarm broadcast can reach the
        // receiver, so an earlier or concurrent alarm cannot end this wait.
        String intentAction = ACTION_BASE + UUID.randomUUID().toString();
        IntentFilter filter = new IntentFilter();
        filter.addAction(intentAction);
        // Registered before the alarm is set, so the broadcast cannot arrive while nothing is
        // listening.
        mContext.registerReceiver(mBroadcastReceiver, filter);

        try
        {
           Intent intent = new Intent(intentAction);
           // RTC schedules against wall-clock time, which matches currentTimeMillis, and does not
           // wake a sleeping device, so the wait can outlast delayMillis.
           mAlarmManager.setBroadcast(
                 AlarmManager.RTC,
                 mSystem.currentTimeMillis() + delayMillis,
                 intent);
           mBroadcastReceived.waitEvent();
        }
        finally
        {
            // Runs on normal return and on InterruptedException, so the receiver never stays
            // registered after this call.
            unregisterReceiver();
        }
     }

    /**
     * Convenience method for unregistering the receiver
     */
    private void unregisterReceiver()
    {
        mContext.unregisterReceiver(mBroadcastReceiver);
    }
}
