/*
 * Inflates a score chart layout with a CircleProgressView and labels. setKemuStyle fetches [right,
 * wrong, undone] counts for a subject from AuthUtils, animates the ring with them, and fills in
 * the subject name, done count, per-category counts and percentages.
 */
package com.zenranix.jiakao.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.utils.AuthUtils;

import java.text.DecimalFormat;

public class ScoreChartView extends FrameLayout {

    private int[] pieData;

    private CircleProgressView progressView;
    private TextView errorText;
    private TextView errorPercentText;
    private TextView rightText;
    private TextView rightPercentText;
    private TextView undoneText;
    private TextView undonePercentText;
    private TextView doneCountText;
    private TextView kemuText;

    public ScoreChartView(Context context) {
        super(context);
        init(null);
    }

    public ScoreChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ScoreChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);

    }

    private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.score_chart_view, this);
        progressView = (CircleProgressView) findViewById(R.id.circle_progress);
        errorText = (TextView) findViewById(R.id.error_text);
        errorPercentText = (TextView) findViewById(R.id.error_percent_text);
        rightText = (TextView) findViewById(R.id.right_text);
        rightPercentText = (TextView) findViewById(R.id.right_percent_text);
        undoneText = (TextView) findViewById(R.id.undone_text);
        undonePercentText = (TextView) findViewById(R.id.undone_percent_text);
        kemuText = (TextView) findViewById(R.id.progress_kemu_text);
        doneCountText = (TextView) findViewById(R.id.progress_done_count_text);
    }

    public void setKemuStyle(KemuStyle kemuStyle) {
        pieData = AuthUtils.getPieChartData(kemuStyle);

        // Requires exactly three entries and a non-zero total, which also keeps the percentage
        // divisions below from dividing by zero. Otherwise all views keep their previous content.
        if (pieData == null || pieData.length != 3 || pieData[0] + pieData[1] + pieData[2] == 0) {
            return;
        }

        // Any style other than KEMU_1 is labelled 科目四.
        kemuText.setText(kemuStyle.equals(KemuStyle.KEMU_1) ? "科目一" : "科目四");
        doneCountText.setText(String.valueOf(pieData[0] + pieData[1] + pieData[2]));

        CircleProgressView.ProgressStats progressStats = new CircleProgressView.ProgressStats();
        progressStats.setTotalCount(pieData[0] + pieData[1] + pieData[2]);
        progressStats.setRightCount(pieData[0]);
        progressStats.setErrorCount(pieData[1]);
        progressStats.setUndoneCount(pieData[2]);


        progressView.setDrawText(false);
        progressView.setRightCircleColor(0xFF18B4ED);
        progressView.setErrorCircleColor(0xFFF25E5E);
        progressView.setUndoneCircleColor(0xFFF5F5F5);
        progressView.setAnimationTime(1000);
        // This call is ignored if the ring is still running an earlier animation.
        progressView.animateStats(progressStats);

        // At most one decimal: 33.333 becomes "33.3" and 50.0 becomes "50".
        DecimalFormat df = new DecimalFormat("#0.#");
        int yiwan = pieData[0] + pieData[1];
        int total = yiwan + pieData[2];

        rightText.setText("做对" + pieData[0] + "题");
        errorText.setText("做错" + pieData[1] + "题");
        undoneText.setText("未做" + pieData[2] + "题");

        float rper = pieData[0] * 1f * 100 / total;
        float eper = pieData[1] * 1f * 100 / total;
        float uper = pieData[2] * 1f * 100 / total;

        // Percentages are forced to add up to 100. With nothing undone, right is shown as 100 -
        // wrong; otherwise undone is shown as 100 - right - wrong. For example, 1/2/0 shows 33.3%
        // and 66.7%, and 1/1/1 shows 33.3% three times.
        if (uper == 0) {
            rper = 100 - eper;
            undonePercentText.setText("占0%");
        } else {
            undonePercentText.setText("占" + df.format(100 - rper - eper) + "%");
        }

        rightPercentText.setText("占" + df.format(rper) + "%");
        errorPercentText.setText("占" + df.format(eper) + "%");
    }

}
