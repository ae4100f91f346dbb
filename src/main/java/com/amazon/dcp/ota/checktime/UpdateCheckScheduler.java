package com.amazon.dcp.ota.checktime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.dcp.framework.DCPGuiceHelper;
import com.amazon.dcp.ota.ManualUpdateCheckerService;

/**
 * At boot, whenever the next check time changes and after each scheduled check, sets the alarm that
 * starts the scheduled update check at that time.
 */
public class UpdateCheckScheduler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long next = DCPGuiceHelper.getInstance(context, CheckTimeManager.class).getNextCheckTimeInMillis();
        Intent check = new Intent(ManualUpdateCheckerService.ACTION_SCHEDULED_CHECK)
                .setClass(context, ManualUpdateCheckerService.class);
        PendingIntent operation = PendingIntent.getService(context, 0, check,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, next, operation);
    }
}
