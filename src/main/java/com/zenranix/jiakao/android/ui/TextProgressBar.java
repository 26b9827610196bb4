/*
 * Shows progress as a horizontal coloured bar whose width is set in pixels, followed by a percent
 * label. The label's width is measured once with the text 100% and reserved, so the bar gets the
 * rest of the measured width. setProgress derives the bar width from that, and onMeasure
 * re-applies the stored progress whenever the width changes. setNightStyle swaps the single colour
 * shared by bar and label.
 */
package com.zenranix.jiakao.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.utils.AppHelper;

public class TextProgressBar extends LinearLayout {

    private TextView percentText;
    private View progressFill;

    private int maxProgress = 100;
    private int progress = 0;
    /**
     * Width of the label measured with 100%, reserved on every setProgress.
     */
    private int percentTextWidth;
    /**
     * Width of the previous measure pass, used to detect changes.
     */
    private int lastMeasuredWidth;
    private int percentTextMargin;
    private boolean nightStyle;

    public TextProgressBar(Context context) {
        super(context);
        init();
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public int getProgress() {
        return progress;
    }

    public void setNightStyle(boolean nightStyle) {
        // Acts only when the style changes; the chosen colour goes to both the label text and the
        // bar fill.
        if (this.nightStyle != nightStyle) {
            this.nightStyle = nightStyle;
            int nextColor = nightStyle ?
                    getColor(R.color.jiakao_practice_statistic_progress_color_night) :
                    getColor(R.color.jiakao_practice_statistic_progress_color_day);

            percentText.setTextColor(nextColor);
            progressFill.setBackgroundColor(nextColor);
        }
    }

    public void setProgress(int progress) {
        // Clamped at maxProgress only; the value is stored so onMeasure can re-apply it.
        progress = progress > maxProgress ? maxProgress : progress;
        this.progress = progress;

        // E.g. measured width 300, label 40 and margin 4 leave 256 px for the bar; progress 30 of
        // 100 fills 76 px and shows 30%.
        int viewWidth = getMeasuredWidth() - percentTextWidth - percentTextMargin;
        float ratio = 1f * progress / maxProgress;
        int fillWidth = (int) (viewWidth * ratio);

        // Truncated, so 99.9% of the range shows 99%.
        int rate = (int) (ratio * 100f);
        ViewGroup.LayoutParams params = progressFill.getLayoutParams();
        params.width = fillWidth;
        progressFill.setLayoutParams(params);

        percentText.setText(String.format("%d%%", rate));
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // 50dp, applied as the minimum width.
        int minimumHeight = 50;
        setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minimumHeight, getCurrentDisplayMetrics()));

        initPercentText();
        initProgressFill();

        // setProgress replaces the initial 100 px width; the height is 8dp.
        ViewGroup.LayoutParams progressLayoutParams = new ViewGroup.LayoutParams(100, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getCurrentDisplayMetrics()));
        addView(progressFill, progressLayoutParams);

        LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // 2dp gap between bar and label, also subtracted in setProgress.
        percentTextMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getCurrentDisplayMetrics());
        textLayoutParams.leftMargin = percentTextMargin;
        addView(percentText, textLayoutParams);
    }

    private void initPercentText() {
        percentText = new TextView(getContext());
        if (!AppHelper.supportsJellyBean()) {
            percentText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Measured with its widest expected text, so the reserved width fits any percentage up to
        // 100%.
        percentText.setText("100%");
        percentText.setPadding((int) AppHelper.dpToPx(5), 0, 0, 0);
        percentText.setGravity(Gravity.CENTER_VERTICAL);
        percentText.setTextColor(getColor(R.color.jiakao_practice_statistic_progress_color_day));
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        int specMode = View.MeasureSpec.UNSPECIFIED;
        // UNSPECIFIED specs let the label take its natural size; its height becomes this layout's
        // minimum height.
        percentText.measure(MeasureSpec.makeMeasureSpec(0, specMode), MeasureSpec.makeMeasureSpec(0, specMode));
        percentTextWidth = percentText.getMeasuredWidth();
        setMinimumHeight(percentText.getMeasuredHeight());
    }

    private void initProgressFill() {
        progressFill = new View(getContext());
        if (!AppHelper.supportsJellyBean()) {
            progressFill.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        progressFill.setBackgroundColor(getColor(R.color.jiakao_practice_statistic_progress_color_day));
    }

    private DisplayMetrics getCurrentDisplayMetrics() {
        // Fresh metrics of the default display on every call.
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    private int getColor(int colorResId) {
        return getResources().getColor(colorResId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Re-applies progress only after the width changes; with progress 0 the bar keeps its
        // current width.
        if (lastMeasuredWidth != getMeasuredWidth() && progress != 0) {
            setProgress(progress);
        }
        lastMeasuredWidth = getMeasuredWidth();
    }
}
