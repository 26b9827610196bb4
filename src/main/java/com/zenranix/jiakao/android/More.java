/*
 * Settings screen that opens feedback, update checks, the user agreement, about, app
 * recommendations, a promoted page and the market rating page, and holds two push switches. Rows
 * are hidden or restyled depending on whether a market app exists and on the showJP resource. Both
 * switches report to onCheckedChanged, which makes sound imply notifications, rewrites the push
 * options from UserProfile and saves it. The back key and the left button both just finish the
 * screen.
 */
package com.zenranix.jiakao.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.mucang.android.core.activity.HTML5WebView2;
import cn.mucang.android.core.update.UpdateManager;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.push.PushManager;

import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.utils.AppHelper;

public class More extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private CheckBox soundSwitch;
    private CheckBox notifySwitch;

    /**
     * Taken from the application when the activity is constructed and used only to set the
     * switches' start state.
     */
    private UserProfile settings = MyApplication.getInstance().getSettings();

    @Override
    public String getStatName() {
        return "设置界面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.more_option;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View rootView) {
        super.onViewLoad(savedInstanceState, rootView);
        hideRightButton();
        setTopTitle("设置");

        View viewInMarket = rootView.findViewById(R.id.option_view_in_market);
        View feedBack = rootView.findViewById(R.id.option_feed_back);
        // Without a market app the rating row is hidden and the feedback row gets a different
        // background to take its place visually.
        if (!MiscUtils.hasMarket(this)) {
            viewInMarket.setVisibility(View.GONE);
            feedBack.setBackgroundResource(R.drawable.list_item_cover_top2);
        } else {
            viewInMarket.setOnClickListener(this);
        }
        feedBack.setOnClickListener(this);

        if (!getResources().getBoolean(R.bool.showJP)) {
            findViewById(R.id.option_line_jptj_wrap).setVisibility(View.GONE);
        } else {
            findViewById(R.id.option_line_jptj_wrap).setVisibility(View.VISIBLE);
        }

        rootView.findViewById(R.id.option_about).setOnClickListener(this);
        rootView.findViewById(R.id.option_check_update).setOnClickListener(this);
        rootView.findViewById(R.id.option_jptj).setOnClickListener(this);
        rootView.findViewById(R.id.option_recommend_setting).setOnClickListener(this);
        rootView.findViewById(R.id.option_user_protocol).setOnClickListener(this);

        soundSwitch = (CheckBox) findViewById(R.id.more_notify_sound_switch);
        notifySwitch = (CheckBox) findViewById(R.id.more_notify_switch);
        // The listener is set before setChecked, so if the stored value differs from the box's
        // state, onCheckedChanged runs at once and rewrites and saves the push config.
        soundSwitch.setOnCheckedChangeListener(this);
        soundSwitch.setChecked(settings.isNotifySoundEnable());
        notifySwitch.setOnCheckedChangeListener(this);
        notifySwitch.setChecked(settings.isNotifyEnable());
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked row's id; every branch here logs an analytics event except the
        // promoted page.
        switch (v.getId()) {
            case R.id.option_feed_back:
                AppHelper.openFeedback();
                AppHelper.onEvent("意见反馈");
                break;
            case R.id.option_check_update:
                UpdateManager.getInstance().checkUpdate(this);
                AppHelper.onEvent("检查更新");
                break;
            case R.id.option_user_protocol: {
                Intent intent = new Intent(More.this, HTML5WebView2.class);
                intent.putExtra("defaultTitle", "用户协议");
                intent.putExtra("baseURL", "http://share.example/agreement-policy/fuwu-xieyi.html");
                startActivity(intent);
                AppHelper.onEvent("用户协议");
                break;
            }
            case R.id.option_about:
                startActivity(new Intent(this, About.class));
                AppHelper.onEvent("关于");
                break;
            case R.id.option_recommend_setting:
                startActivity(new Intent(this, AppRecommendSetting.class));
                AppHelper.onEvent("更多-推荐应用设置");
                break;
            case R.id.option_jptj: {
                MiscUtils.openWebPage(this,
                        "http://applet.example/product/recommend/index.html",
                        "精品推荐");
                break;
            }
            case R.id.option_view_in_market:
                MiscUtils.openMarket(this);
                AppHelper.onEvent("给个好评");
                break;
            default:
                break;
        }
    }

    @Override
    protected void doButtonLeft() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to the same handler as the left title button, and returning true stops
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doButtonLeft();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with an OK result is handled, handing the returned data to AppHelper
        // to store the school.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            AppHelper.saveSchoolFromIntent(data);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        UserProfile settings = MyApplication.getInstance().getSettings();
        if (buttonView.getId() == R.id.more_notify_switch) {
            settings.setNotifyEnable(isChecked);
            // Unchecking sound here re-enters this method for the sound switch, which stores sound
            // off and applies the config before this call goes on.
            if (!isChecked) {
                soundSwitch.setChecked(false);
            }
            if (isChecked) {
                AppHelper.onEvent("关于打开推送按钮");
            } else {
                AppHelper.onEvent("关于关闭推送按钮");
            }
        } else if (buttonView.getId() == R.id.more_notify_sound_switch) {
            settings.setNotifySoundEnable(isChecked);
            if (isChecked) {
                AppHelper.onEvent("关于打开推送声音按钮");
                // Turning sound on forces notifications on too, re-entering this method for the
                // notify switch.
                notifySwitch.setChecked(true);
            } else {
                AppHelper.onEvent("关于关闭推送声音按钮");
            }
        }
        // The push options are rebuilt from both stored flags on every change, with the remaining
        // arguments always passed as the same constants.
        PushManager.getInstance().getPushConfig().setOptions(settings.isNotifyEnable(), settings.isNotifySoundEnable(), true, true, 0, 0, 23, 59);
        PushManager.getInstance().applyConfig();
        // Settings are saved after the push config is applied, so both reflect the same flags.
        settings.save();
    }
}
