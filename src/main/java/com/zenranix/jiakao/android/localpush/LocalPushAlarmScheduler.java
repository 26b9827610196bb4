package com.zenranix.jiakao.android.localpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * A daily alarm that sends ACTION_LOCAL_PUSH to this app, for the local push module to schedule
 * that day's notifications. Setting it again replaces the earlier one.
 */
public class LocalPushAlarmScheduler {

    public static final String ACTION_LOCAL_PUSH = "com.zenranix.jiakao.android.ACTION_LOCAL_PUSH";

    public static void scheduleAlarm(Context context) {
        Intent intent = new Intent(context, LocalPushReceiver.class).setAction(ACTION_LOCAL_PUSH);
        // Request code 0 with the same component and action matches the earlier PendingIntent.
        // FLAG_UPDATE_CURRENT then reuses it, so the new alarm replaces the old one instead of
        // adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first alarm comes about an hour from now, then roughly once a day. RTC does not wake
        // the device, so a sleeping device gets the alarm later.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
