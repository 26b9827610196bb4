/*
 * Shows two video lists, one for subject-two and one for subject-three videos, in a ViewPager
 * under an animated title indicator, with its own back button in place of the common header. The
 * "actionToTab" extra chooses the opening tab, and the "key" extra is passed on to both lists.
 * Loading the view also starts DownloadMonitorService.
 */
package com.zenranix.jiakao.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import cn.mucang.android.wuhan.widget.viewpagerindicator.IndicatorFragment;
import cn.mucang.android.wuhan.widget.viewpagerindicator.IndicatorPagerAdapter;

import com.zenranix.jiakao.android.service.DownloadMonitorService;
import com.zenranix.jiakao.android.ui.common.AnimationTitleIndicator;
import com.zenranix.jiakao.android.utils.SubjectUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoManagerActivity extends BaseActivity2 {

    private Button backButton;
    private AnimationTitleIndicator indicator;
    private ViewPager pager;
    private IndicatorPagerAdapter pagerAdapter;

    /**
     * Page to open on; it stays 0 unless the "actionToTab" extra gives another value.
     */
    private int tabIndex = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.light_voice_activity;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View root) {
        super.onViewLoad(savedInstanceState, root);

        // The common header is hidden because this layout has its own back button, which is wired
        // up below.
        findViewById(R.id.common_header).setVisibility(View.GONE);

        // getExtras returns null when the intent has no extras, and then the default tab is kept.
        if (getIntent().getExtras() != null) {
            tabIndex = getIntent().getExtras().getInt("actionToTab", tabIndex);
        }

        backButton = (Button) findViewById(R.id.top_back_1);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doButtonLeft();
            }
        });

        indicator = (AnimationTitleIndicator) findViewById(R.id.indicator);
        indicator.setTitles(new String[]{"科目二视频", "科目三视频"});

        pager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new IndicatorPagerAdapter(getSupportFragmentManager());

        // Fragment order must match the titles: index 0 is subject-two videos and index 1 is
        // subject-three videos. Both fragments get the same "key" extra, which is null when it is
        // absent.
        List<IndicatorFragment> fragments = new ArrayList<>();
        VideoListFragment videoListFragment = new VideoListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("videoType", SubjectUtils.VideoType.SUBJECT_TOW_VIDEO);
        bundle.putString("key", getIntent().getStringExtra("key"));
        videoListFragment.setArguments(bundle);
        fragments.add(videoListFragment);

        videoListFragment = new VideoListFragment();
        bundle = new Bundle();
        bundle.putSerializable("videoType", SubjectUtils.VideoType.SUBJECT_THREE_VIDEO);
        bundle.putString("key", getIntent().getStringExtra("key"));
        videoListFragment.setArguments(bundle);
        fragments.add(videoListFragment);

        pagerAdapter.setFragments(fragments);
        pager.setAdapter(pagerAdapter);
        indicator.setViewPager(pager);
        // 0 is already the pager's first page, so only larger values move it; 1 opens the
        // subject-three tab.
        if (tabIndex > 0) {
            indicator.setCurrentItem(tabIndex);
        }

        // Runs each time the view loads; starting a service that is already running delivers
        // another start request and creates no second instance.
        startService(new Intent(this, DownloadMonitorService.class));
    }

    @Override
    public String getStatName() {
        return "视频管理";
    }
}
