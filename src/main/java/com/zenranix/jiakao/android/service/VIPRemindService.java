/*
 * Runs one check per start. If VipHelper allows a reminder, it shows a notification that opens the
 * Login screen and then stores the reminder time, so the next check counts from now. The service
 * stops itself either way.
 */
package com.zenranix.jiakao.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.zenranix.jiakao.android.Login;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.vip.VipHelper;

/**
 * Reminds a VIP user with the exam reminder on to take a mock exam: at most one notification per
 * two days (VipHelper decides), then the service stops.
 */
public class VIPRemindService extends Service {

    private static final String CHANNEL_ID = "vip_exam_remind";
    private static final int NOTIFICATION_ID = 0x7612;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The time is saved only when a notification was actually shown.
        if (VipHelper.shouldShowVipExamRemind(this)) {
            showRemind();
            VipHelper.saveVipExamRemindTime(this);
        }
        // stopSelf(startId) leaves the service running if a newer start has arrived;
        // START_NOT_STICKY keeps it from being restarted after the process is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void showRemind() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs its channel; creating an existing channel again changes
        // nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "VIP考试提醒",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service.
        Intent open = new Intent(this, Login.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.jiakaotong_login)
                .setContentTitle("VIP考试提醒")
                .setContentText("又过去两天了，来做一套模拟考试检验一下吧")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The fixed id makes a new reminder replace one that is still shown.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
