/*
 * Schedules and cancels platform alarms. set and cancel unwrap a PendingIntentWrapper, while
 * setBroadcast builds the broadcast PendingIntent itself from a plain intent.
 */
package com.amazon.dcp.framework;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Wraps the platform AlarmManager. Served as "dcp_alarm".
 */
public class AlarmManagerWrapper {
    private final Context mContext;
    private final AlarmManager mAlarmManager;

    public AlarmManagerWrapper(Context context) {
        mContext = context;
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void set(int type, long triggerAtMillis, PendingIntentWrapper operation) {
        mAlarmManager.set(type, triggerAtMillis, operation.getInner());
    }

    public void cancel(PendingIntentWrapper operation) {
        mAlarmManager.cancel(operation.getInner());
    }

    /**
     * Sets an alarm that sends the given intent as a broadcast.
     */
    public void setBroadcast(int type, long triggerAtMillis, Intent intent) {
        // An intent with neither a component nor a package is limited to this app's package. This
        // changes the caller's intent object itself.
        if (intent.getComponent() == null && intent.getPackage() == null) {
            intent.setPackage(mContext.getPackageName());
        }
        // triggerAtMillis is read according to the alarm type, for example wall-clock time for RTC
        // or time since boot for ELAPSED_REALTIME.
        mAlarmManager.set(type, triggerAtMillis, PendingIntent.getBroadcast(
                mContext, 0, intent, PendingIntentFactory.immutable(0)));
    }
}
