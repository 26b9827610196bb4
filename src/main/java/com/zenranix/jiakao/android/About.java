/*
 * Shows the about screen: it sets the title, writes a version line, and sends taps on three views
 * to the rating, feedback and logo handlers through one shared onClick switch.
 */
package com.zenranix.jiakao.android;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.mucang.android.core.utils.AppUtils;
import cn.mucang.android.core.utils.LogoClickUtils;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.utils.AppHelper;

public class About extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.about;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View view) {
        super.onViewLoad(savedInstanceState, view);
        setTopTitle("关于");

        TextView textView = (TextView) view.findViewById(R.id.about_version);
        // The version joins the app version name and the question database version, e.g. name
        // "5.2" and dbVersion 7 give "驾考宝典 v5.2.7".
        textView.setText("驾考宝典 v" + AppUtils.getVersionName() + "." + QuestionDatabase.dbVersion);

        // All three views share this activity as their listener, so onClick tells them apart only
        // by view id.
        findViewById(R.id.dianzan).setOnClickListener(this);
        findViewById(R.id.tucao).setOnClickListener(this);
        findViewById(R.id.about_logo).setOnClickListener(this);
    }

    @Override
    public String getPageName() {
        return "关于";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.about_logo:
                LogoClickUtils.onLogoClick(this);
                break;
            case R.id.dianzan:
                MiscUtils.openRating(About.this);
                break;
            case R.id.tucao:
                // Feedback is the only branch that also logs an analytics event.
                AppHelper.openFeedback();
                AppHelper.onEvent("关于-意见反馈");
                break;
        }
    }
}
