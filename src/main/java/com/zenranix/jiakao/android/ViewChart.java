/*
 * Statistics screen for subject one/four practice. It reads a three-part count array (right,
 * wrong, undone) once in onViewLoad, animates it as a ring chart and shows counts and percentages.
 * It also hands the same figures to the share footer and the title-bar share button. bindViews
 * fixes the order: the chart and text views are filled before the share map is built, because that
 * map copies their displayed text. When the array is missing, not of length three, or sums to
 * zero, the chart and texts keep their layout state and the share map is null.
 */
package com.zenranix.jiakao.android;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.share.ShareManager;

import com.zenranix.jiakao.android.core.ui.CommonShareFooter;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.ui.CircleProgressView;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.AuthUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 统计页面
 */
public class ViewChart extends BaseActivity {

    /**
     * Index 0 holds right answers, 1 wrong and 2 undone; each method that reads it checks it
     * first.
     */
    private int[] pieChartData;

    @Override
    protected int getLayoutId() {
        return R.layout.view_chart_layout;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View contentView) {
        super.onViewLoad(savedInstanceState, contentView);
        setTopTitleWithoutTrail("统计");
        // Loaded before bindViews, which depends on it.
        pieChartData = AuthUtils.getCurrentPieChartData();
        bindViews(contentView);
    }

    private CircleProgressView progressView;
    private TextView errorText, errorPercentText, rightText, rightPercentText, undoneText, undonePercentText;

    private void bindViews(View contentView) {
        progressView = (CircleProgressView) contentView.findViewById(R.id.circle_progress);
        errorText = (TextView) contentView.findViewById(R.id.error_text);
        errorPercentText = (TextView) contentView.findViewById(R.id.error_percent_text);
        rightText = (TextView) contentView.findViewById(R.id.right_text);
        rightPercentText = (TextView) contentView.findViewById(R.id.right_percent_text);
        undoneText = (TextView) contentView.findViewById(R.id.undone_text);
        undonePercentText = (TextView) contentView.findViewById(R.id.undone_percent_text);
        TextView shareTips = (TextView) contentView.findViewById(R.id.share_tips);
        shareTips.setText(AppHelper.randomShareText());
        // Chart first, then texts. Both must run before the footer lines below, since
        // getContextShareMap reads kemuText, doneCountText and the percent texts they set.
        initProgressChart(contentView);
        updateStatsText();
        CommonShareFooter commonShareFooter = (CommonShareFooter) contentView.findViewById(R.id.share_panel);
        commonShareFooter.setShareEvent(getShareContents());
        commonShareFooter.setShareId("zuotitongji");
        commonShareFooter.setShareContextMap(getContextShareMap());
    }

    /**
     * Bound only inside initProgressChart, so they stay null when there is no data;
     * getContextShareMap uses that null as its no-data signal.
     */
    private TextView kemuText, doneCountText;

    private void initProgressChart(View contentView) {
        // Same guard as in updateStatsText; both skip their work together, so the chart and the
        // texts are either both filled or both left alone.
        if (pieChartData == null || pieChartData.length != 3
                || pieChartData[0] + pieChartData[1] + pieChartData[2] == 0) {
            return;
        }
        kemuText = (TextView) contentView.findViewById(R.id.progress_kemu_text);
        doneCountText = (TextView) contentView.findViewById(R.id.progress_done_count_text);
        boolean isKemuOne = MyApplication.getInstance().getSettings().isDefaultQuestionStyle();
        kemuText.setText(isKemuOne ? "科目一" : "科目四");
        // The done count is right plus wrong, e.g. [6, 3, 1] shows 9.
        doneCountText.setText(String.valueOf(pieChartData[0] + pieChartData[1]));
        CircleProgressView.ProgressStats stats = new CircleProgressView.ProgressStats();
        stats.setTotalCount(pieChartData[0] + pieChartData[1] + pieChartData[2]);
        stats.setRightCount(pieChartData[0]);
        stats.setErrorCount(pieChartData[1]);
        stats.setUndoneCount(pieChartData[2]);

        // The undone segment and the unfilled circle share one colour; the animation runs for 1000
        // ms.
        progressView.setDrawText(false);
        progressView.setProgressWidth(MiscUtils.getPxByDip(22));
        progressView.setRightCircleColor(0xFF00CC0A);
        progressView.setErrorCircleColor(0xFFFF895B);
        progressView.setUndoneCircleColor(0xFF18B4ED);
        progressView.setCircleDefaultColor(0xFF18B4ED);
        progressView.setAnimationTime(1000L);
        progressView.animateStats(stats);
    }

    private void updateStatsText() {
        if (pieChartData == null || pieChartData.length != 3
                || pieChartData[0] + pieChartData[1] + pieChartData[2] == 0) {
            return;
        }
        // "#0.#" keeps at most one decimal place, e.g. 66.666 becomes 66.7.
        DecimalFormat df = new DecimalFormat("#0.#");
        int doneCount = pieChartData[0] + pieChartData[1];
        int totalCount = pieChartData[2] + doneCount;
        rightText.setText("做对 " + pieChartData[0]);
        errorText.setText("做错 " + pieChartData[1]);
        undoneText.setText("未做 " + pieChartData[2]);
        // Each share is taken from the total in float, e.g. [6, 3, 1] gives 60, 30 and 10.
        float rightPercent = pieChartData[0] * 1.0f * 100f / totalCount;
        float errorPercent = pieChartData[1] * 1.0f * 100f / totalCount;
        float undonePercent = pieChartData[2] * 1.0f * 100f / totalCount;
        // With nothing undone, right is recomputed as 100 minus wrong so the two shown values add
        // up to 100: [2, 1, 0] shows 66.7 and 33.3.
        if (undonePercent == 0f) {
            rightPercent = 100f - errorPercent;
            undonePercentText.setText("占0%");
        } else {
            // Undone is shown as the remainder 100 − right − wrong rather than its own quotient,
            // so the three figures sum to 100 before rounding.
            undonePercentText.setText("占" + df.format(100f - rightPercent - errorPercent) + "%");
        }
        rightPercentText.setText("占" + df.format(rightPercent) + "%");
        errorPercentText.setText("占" + df.format(errorPercent) + "%");
    }

    private Map<String, String> getContextShareMap() {
        // Stays null when there is no chart data, and that null is passed on to the footer and
        // ShareManager.
        Map<String, String> shareContext = null;
        // the chart texts are only bound when there is any data to show
        if (pieChartData != null && pieChartData.length == 3 && kemuText != null) {
            UserProfile profile = MyApplication.getInstance().getSettings();
            shareContext = new HashMap<String, String>();
            shareContext.put("kemu", kemuText.getText().toString());
            shareContext.put("doneCount", doneCountText.getText().toString());
            shareContext.put("errorCount", String.valueOf(pieChartData[1]));
            shareContext.put("rightCount", String.valueOf(pieChartData[0]));
            shareContext.put("undoneCount", String.valueOf(pieChartData[2]));
            // Percent values drop the leading "占" label, keeping e.g. "60%".
            shareContext.put("errorPercent", errorPercentText.getText().toString().replace("占", ""));
            shareContext.put("rightPercent", rightPercentText.getText().toString().replace("占", ""));
            shareContext.put("undonePercent", undonePercentText.getText().toString().replace("占", ""));
            shareContext.put("nickName", profile.getNickname());
            shareContext.put("cityName", profile.getCityName());
            shareContext.put("schoolName", profile.getSchoolName());
        }
        return shareContext;
    }

    private String[] getShareContents() {
        return new String[]{"科目一、科目四练习统计页分享到微信", "科目一、科目四练习统计页分享到朋友圈",
                "科目一、科目四练习统计页分享到QQ", "科目一、科目四练习统计页分享到sina微博"};
    }

    @Override
    protected void doButtonRight() {
        // Shares with the same id as the footer, rebuilding the context map from the current texts
        // on each tap.
        ShareManager.getInstance().share("zuotitongji", getContextShareMap(), null);
    }

    @Override
    protected void doButtonLeft() {
        super.doButtonLeft();
    }

    @Override
    public String getStatName() {
        return "查看统计";
    }
}
