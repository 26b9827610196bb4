/*
 * Hands the daily local-push alarm broadcast to LocalPushManager.push, which decides whether any
 * article is pushed at all.
 */
package com.zenranix.jiakao.android.localpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives LocalPushAlarmScheduler.ACTION_LOCAL_PUSH, the daily local-push alarm.
 */
public class LocalPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalPushManager.push(context);
    }
}
