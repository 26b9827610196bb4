/*
 * Adds a sync button to a data list. A tap either starts login or opens SyncActivity with
 * auto-sync enabled, and sets pendingLogin or pendingSync to record which step was started.
 * onResume continues from that flag: once login has produced a user it starts the sync, and after
 * returning from the sync screen it calls onSyncComplete and notifies SyncNotifier listeners.
 * loadData does nothing here, so dataList stays empty unless a subclass fills it.
 */
package com.zenranix.jiakao.android.controller.list2;

import android.content.Intent;
import android.view.View;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.synchronization.SyncNotifier;

import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.SyncActivity;
import com.zenranix.jiakao.android.controller.list.DataListController;
import com.zenranix.jiakao.android.utils.LoginUtils;

public abstract class SyncListController extends DataListController {
    private boolean pendingLogin;
    private boolean pendingSync;

    public SyncListController(CommonList commonList, Intent intent) {
        super(commonList, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The layout must contain btn_sync. The listener is attached after super.onCreate, which
        // has already run loadData.
        commonList.findViewById(R.id.btn_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSyncFlow();
            }
        });
    }

    private void startSyncFlow() {
        AccountManager accountManager = AccountManager.getInstance();
        // With no logged-in user, only the login is started; the sync waits until onResume sees a
        // user.
        if (accountManager.getCurrentUser() == null) {
            pendingLogin = true;
            LoginUtils.login(commonList);
        } else {
            pendingSync = true;
            Intent intent = new Intent(commonList, SyncActivity.class);
            intent.putExtra("SyncActivity_AutoSync", true);
            commonList.startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AccountManager accountManager = AccountManager.getInstance();
        // If login was cancelled and still no user exists, pendingLogin stays true, so a later
        // resume with a user present still starts the sync.
        if (pendingLogin && (accountManager.getCurrentUser() != null)) {
            pendingLogin = false;
            startSyncFlow();
        } else if (pendingSync){
            pendingSync = false;
            onSyncComplete();
            SyncNotifier.getInstance().notifyListeners();
        }
    }

    protected abstract void onSyncComplete();

    @Override
    protected void loadData() {

    }

    @Override
    public String getPageName() {
        return null;
    }
}
