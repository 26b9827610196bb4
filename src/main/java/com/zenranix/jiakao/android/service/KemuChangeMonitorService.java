/*
 * Started service that switches the current subject when a subject-click broadcast arrives. One
 * receiver is registered twice with the same filter, once with the system and once with the app's
 * local broadcast manager, so the click action is caught however it is sent. The filter also
 * includes the system time-set action, but onReceive acts only on the click action, and any other
 * action falls through without effect.
 */
package com.zenranix.jiakao.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cn.mucang.android.core.config.AppConfig;
import cn.mucang.android.core.utils.LogUtils;

import com.zenranix.jiakao.android.jupiter.subject.SubjectStatus;
import com.zenranix.jiakao.android.jupiter.subject.SubjectManager;
import com.zenranix.jiakao.android.localpush.LocalPushManager;

/**
 * 接收科目的改变信号，并切换当前科目
 */
public class KemuChangeMonitorService extends Service {

    public KemuChangeMonitorService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("android.intent.action.TIME_SET");
        filter.addAction("cn.mucang.android.ACTION_KEMU_CLICKED");
        registerReceiver(receiver, filter);
        // The same receiver object goes to both registrations, so onDestroy must unregister it
        // from both managers.
        AppConfig.getLocalBroadcastManager().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            AppConfig.getLocalBroadcastManager().unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("cn.mucang.android.ACTION_KEMU_CLICKED")) {
                // A missing __kemu__ extra defaults to 1, so a bare click intent selects subject
                // one; values other than 1 to 4 change nothing.
                int which = intent.getIntExtra("__kemu__", 1);
                LogUtils.d("jin", "TOUTIAO_FOR_JIAKAO_ACTION：" + which);
                if (which == 1) {// 科目一
                    SubjectManager.setSubjectStatus(SubjectStatus.kemu1);
                } else if (which == 2) {// 科目二
                    SubjectManager.setSubjectStatus(SubjectStatus.kemu2);
                    // Only subjects two and three schedule a local push after switching; subjects
                    // one and four just set the status.
                    LocalPushManager.schedulePush(context);
                } else if (which == 3) {// 科目三
                    SubjectManager.setSubjectStatus(SubjectStatus.kemu3);
                    LocalPushManager.schedulePush(context);
                } else if (which == 4) {// 科目四
                    SubjectManager.setSubjectStatus(SubjectStatus.kemu4);
                }
            }
        }
    };
}
