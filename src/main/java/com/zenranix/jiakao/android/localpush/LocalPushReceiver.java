package com.zenranix.jiakao.android.localpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the daily local-push alarm set by LocalPushAlarmScheduler.
 */
public class LocalPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalPushManager.push(context);
    }
}
