/*
 * Shows two entry points, the community and the car news feed, each with its own red dot. The
 * community dot is driven by RedDotManager: the fragment registers as a listener in onCreate, asks
 * for a fresh check on every resume, and onReceiveRedDot shows or hides the dot from the reported
 * count. The news dot depends on a click time stored in preferences: it is evaluated once when the
 * view is created, and a click on the news entry stores the current time and hides the dot.
 */
package com.zenranix.jiakao.android.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.saturn.manager.RedDot;
import cn.mucang.android.saturn.manager.RedDotManager;
import cn.mucang.android.saturn.manager.RedDotType;

import com.zenranix.jiakao.android.BaseFragment;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.TouTiaoActivity;
import com.zenranix.jiakao.android.utils.AppHelper;

public class DiscoveryFragment extends BaseFragment implements RedDotManager.RedDotListener {

    /**
     * Inflated layout kept for every view lookup, so lookups only work once onCreateView has run.
     */
    private View root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered once per instance so that onReceiveRedDot receives community dot updates.
        RedDotManager.addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on each resume so the community dot reflects any change made while another
        // screen was in front.
        RedDotManager.check(RedDotType.JIAKAO_NEW_TOPIC); // 检查红点状态
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_discovery, null);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateTopNewsRedPoint();

        findViewById(R.id.discovery_cheyouquan).setOnClickListener(this);
        findViewById(R.id.discovery_top_news).setOnClickListener(this);
    }

    private View findViewById(int id) {
        return root.findViewById(id);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Needs the current foreground activity from AppRuntime; if there is none, nothing
        // happens: the dot is not cleared and no event is logged.
        if (id == R.id.discovery_cheyouquan) {
            Activity activity = AppRuntime.getCurrentActivity();
            if (activity != null) {
                AppHelper.openHomePage(activity);
                RedDotManager.clearRedDot(RedDotType.JIAKAO_NEW_TOPIC);
                AppHelper.onEvent("发现-社区入口");
            }
        } else if (id == R.id.discovery_top_news) {
            TouTiaoActivity.start(getActivity());
            AppHelper.onEvent("发现-汽车头条入口");
            // The stored time is what getLastWatchTime later feeds to updateTopNewsRedPoint; the
            // dot is hidden directly here instead of being re-evaluated.
            setLastWatchTime(System.currentTimeMillis());
            root.findViewById(R.id.top_news_red_point).setVisibility(View.GONE);
        }
    }

    @Override
    public String getStatName() {
        return "发现";
    }

    @Override
    public void onReceiveRedDot(RedDot dot) {
        if (dot != null && dot.getType() == RedDotType.JIAKAO_NEW_TOPIC) {

            // A count of zero or below hides the dot.
            if (dot.getCount() > 0) {
                findViewById(R.id.shequ_red_point).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.shequ_red_point).setVisibility(View.GONE);
            }
        }
    }

    private void updateTopNewsRedPoint() {
        // Visibility follows AppHelper.isPmToAmSameDay applied to the stored time; before any news
        // click the stored value is the default 0L.
        if (AppHelper.isPmToAmSameDay(getLastWatchTime())) {
            root.findViewById(R.id.top_news_red_point).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.top_news_red_point).setVisibility(View.GONE);
        }
    }

    private static final String PREF_NAME = "discovery_config";
    private static final String TOP_NEWS_WATCHED_TIME_KEY = "top_news_watched_time";

    /**
     * Static, so the stored time can be read or written without a fragment instance.
     */
    public static void setLastWatchTime(long time) {
        MiscUtils.putLongPref(PREF_NAME, TOP_NEWS_WATCHED_TIME_KEY, time);
    }

    public static long getLastWatchTime() {
        return MiscUtils.getLongPref(PREF_NAME, TOP_NEWS_WATCHED_TIME_KEY, 0L);
    }

}
