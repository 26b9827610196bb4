/*
 * Offers the VIP service. One button signs in and checks VIP status, one opens the service
 * description in a web view, and one goes back. With no account, the account login opens with
 * request code 1000 and onActivityResult retries after a successful login. With an account, a
 * progress dialog shows and the page closes two seconds later, or sooner when a local broadcast
 * reports the VIP was obtained.
 */
package com.zenranix.jiakao.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.account.api.data.CheckType;
import cn.mucang.android.core.config.AppRuntime;

import com.zenranix.jiakao.android.vip.VipHelper;
import com.zenranix.jiakao.android.vip.VipSyncApi;

public class VIPLoginActivity extends BaseActivity implements View.OnClickListener {

    private ProgressDialog progressDialog;

    /**
     * Closes the page on the VIP-obtained broadcast, but only once startVipLogin has shown its
     * progress dialog; before that the broadcast is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_get_vip_successful".equals(intent.getAction())) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    finish();
                }
            }
        }
    };

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View rootView) {
        super.onViewLoad(savedInstanceState, rootView);
        findViewById(R.id.common_header).setVisibility(View.GONE);
        findViewById(R.id.vip_free_btn).setOnClickListener(this);
        findViewById(R.id.vip_detail_btn).setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        IntentFilter filter = new IntentFilter("action_get_vip_successful");
        // Registered with the local broadcast manager here and removed in onDestroy, so it only
        // hears broadcasts while this page exists.
        AppRuntime.getLocalBroadcastManager().registerReceiver(receiver, filter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.vip_login_page;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vip_free_btn:
               startVipLogin();
                break;
            case R.id.vip_detail_btn:
                Intent intent = new Intent(this, VIPWebView.class);
                // The description page URL is built from this path, and the extras give the web
                // view its title and page name.
                intent.putExtra("__intent_url__", VipSyncApi.pageUrl("/vip/introduct.html"));
                intent.putExtra("__intent_title__", "VIP保过服务");
                intent.putExtra("base_page_name", "VIP保过服务");
                startActivity(intent);
                break;
            case R.id.back_btn:
                doButtonLeft();
                break;
        }
    }

    private void startVipLogin() {
        // Without a current account the login opens first. The user returns here through
        // onActivityResult with request code 1000.
        if(AccountManager.getInstance().getCurrentAccount() != null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("登录中，请稍候...");
            progressDialog.show();
            // After the two-second delay the VIP web page opens only when the user holds neither
            // the Kemu1 nor the Kemu4 VIP. The dialog is dismissed and the page closes either way.
            AppRuntime.postDelayed(new Runnable(){
                @Override
                public void run() {
                    if (!VipHelper.isKemu1Vip(VIPLoginActivity.this) && !VipHelper.isKemu4Vip(VIPLoginActivity.this)) {
                        VipHelper.openVipWebView(VIPLoginActivity.this);
                    }
                    progressDialog.dismiss();
                    finish();
                }
            }, 2000);
        } else {
            AccountManager.getInstance().login(this, CheckType.FALSE, 1000, "驾考登录");
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the base teardown, matching the registration in onViewLoad.
        AppRuntime.getLocalBroadcastManager().unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the login started with code 1000 runs the check again; a
        // cancelled login leaves the page as it was.
        if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
            startVipLogin();
        }
    }
}
