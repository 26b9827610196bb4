/*
 * Builds the licence-holder tab from fragment_license and sends each of its three entries to its
 * screen: traffic signs, the law list, or the club opened through openClub. The inflated
 * ScrollView is kept in scrollView, and findViewById searches only inside it, so initViews can run
 * only after onCreateView has stored it; onViewCreated calls it at that point.
 */
package com.zenranix.jiakao.android.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.zenranix.jiakao.android.MainLawList;
import com.zenranix.jiakao.android.R;

/**
 * The "拿本" tab for users who hold their licence: traffic signs, traffic law and the question
 * club.
 */
public class LicenseFragment extends MainBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent view; the fragment host attaches the returned view.
        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_license, null);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    protected void initViews() {
        findViewById(R.id.license_traffic_signs).setOnClickListener(this);
        findViewById(R.id.license_traffic_law).setOnClickListener(this);
        findViewById(R.id.license_club).setOnClickListener(this);
    }

    /**
     * Looks inside the stored ScrollView, so it finds nothing before onCreateView has run.
     */
    @Override
    protected View findViewById(int resId) {
        return scrollView.findViewById(resId);
    }

    /**
     * Taps on any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.license_traffic_signs:
                startActivity(new Intent(getActivity(), TrafficSignsActivity.class));
                break;
            case R.id.license_traffic_law:
                startActivity(new Intent(getActivity(), MainLawList.class));
                break;
            case R.id.license_club:
                openClub(546L);
                break;
            default:
                break;
        }
    }

    @Override
    public String getStatName() {
        // The tab's name for statistics events.
        return "拿本";
    }
}
