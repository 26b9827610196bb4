/*
 * Horizontal progress bar built in code from four children: a one-pixel divider, a fill bar, a
 * cursor that rides the fill's end, and a right-aligned flash cursor. setProgress chooses one of
 * two Scroller animations: a flash of the tail cursor for a step of exactly one, or a glide of the
 * fill for any other change. computeScroll reads the Scroller each frame and moves the views to
 * match. Progress set before the first layout is only stored, and the global layout listener
 * replays it about 300ms after that first layout.
 */
package com.zenranix.jiakao.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.zenranix.jiakao.android.R;

public class PracticeProgressBar
    extends RelativeLayout
    implements Runnable {
    /**
     * Values for animMode; ANIM_NONE only holds until the first setProgress after layout.
     */
    private static final int ANIM_NONE = -1;
    private static final int ANIM_SCROLL = 1;
    private static final int ANIM_FLASH = 0;
    private static final int SCROLL_DURATION = 500;
    private static final int FLASH_DURATION = 400;
    /**
     * Fractions of the flash scroll after which the flash cursor starts fading and then the main
     * cursor switches to its flash image.
     */
    private static final double FLASH_STAGE = 0.95;
    private static final double FLASH_END_STAGE = 0.98;

    private int maxProgress = 100;
    private int progress;
    /**
     * Set in initCursors to 32% of the cursor image's measured width; it serves both as the fill's
     * starting width and as the side margin in progressToX.
     */
    private int cursorWidth;
    private int cursorHeight;
    private int animMode = ANIM_NONE;

    private boolean firstLayout = true;

    private View progressFill;
    private View divider;
    private ImageView cursor;
    private ImageView flashCursor;
    private Scroller scroller;
    private ProgressTheme theme;

    public PracticeProgressBar(Context context) {
        super(context);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
        theme = ProgressTheme.ofTheme(false);
        scroller = new Scroller(getContext(), new DecelerateInterpolator());
        initDivider();
        // initCursors must run before initProgressFill, because the fill's size is derived from
        // cursorWidth and cursorHeight. The divider is added first so it is drawn beneath the
        // others.
        initCursors();
        initProgressFill();

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Before layout, the measured widths used by setProgress are not known yet, so the
                // stored progress is replayed through run(). A progress of 0 needs no animation.
                if (firstLayout && progress > 0) {
                    postDelayed(PracticeProgressBar.this, 300);
                }
                firstLayout = false;
            }
        });
    }

    private void initDivider() {
        divider = new View(getContext());
        divider.setBackgroundResource(theme.dividerColor);
        RelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.addRule(CENTER_VERTICAL, TRUE);
        addView(divider, params);
    }

    private void initProgressFill() {
        progressFill = new View(getContext());
        progressFill.setBackgroundResource(theme.fillDrawable);
        // The fill starts cursorWidth wide and 20% of the cursor's height tall, centred on the
        // divider.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cursorWidth, (int) (cursorHeight * 0.2f));
        params.addRule(CENTER_VERTICAL, TRUE);
        addView(progressFill, params);
    }

    private void initCursors() {
        cursor = new ImageView(getContext());
        cursor.setImageResource(theme.cursorDrawable);
        // 获取cursor实际宽高
        cursor.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int cursorWidth = cursor.getMeasuredWidth();
        cursorHeight = cursor.getMeasuredHeight();
        // The local variable shadows the field: the full measured width is read first, then only
        // 32% of it is stored.
        this.cursorWidth = (int) (cursorWidth * 0.32f);
        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_VERTICAL, TRUE);
        addView(cursor, params);

        flashCursor = new ImageView(getContext());
        flashCursor.setVisibility(INVISIBLE);
        flashCursor.setImageResource(theme.cursorDrawable2);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_VERTICAL, TRUE);
        params.addRule(ALIGN_PARENT_RIGHT, TRUE);
        addView(flashCursor, params);
    }

    /**
     * Swaps the resources of all four views in place; it does not touch progress or a running
     * animation.
     */
    public void setNightMode(boolean hackMode) {
        theme = ProgressTheme.ofTheme(hackMode);
        progressFill.setBackgroundResource(theme.fillDrawable);
        cursor.setImageResource(theme.cursorDrawable);
        flashCursor.setImageResource(theme.cursorDrawable2);
        divider.setBackgroundResource(theme.dividerColor);
    }

    public void setMaxProgress(int maxProgress) {
        if (this.maxProgress != maxProgress) {
            this.maxProgress = maxProgress;
            // Re-applying progress re-clamps it to the new maximum and moves the fill; a progress
            // of 0 needs no redraw.
            if (progress > 0) {
                setProgress(progress);
            }
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamps to the range 0 to maxProgress, so out-of-range input never reaches progressToX.
        progress = Math.max(0, Math.min(maxProgress, progress));
        if (firstLayout) {
            this.progress = progress;
            return;
        }

        // Only a step of exactly +1 flashes. Equal values, jumps and decreases all glide,
        // including the replay from run(), where the difference is 0.
        if (progress - this.progress == 1) {
            animMode = ANIM_FLASH;
            // Distance from the cursor's right edge, including its translation, to the flash
            // cursor's left edge, which sits at the measured width minus its own width because it
            // is right-aligned.
            int cursorOffset = (int) (cursor.getRight() + cursor.getTranslationX() -
                (getMeasuredWidth() - flashCursor.getMeasuredWidth()));
            flashCursor.setVisibility(View.VISIBLE);
            if (cursorOffset < 0) {
                // A negative offset means the cursor is left of the flash cursor, so the flash
                // cursor slides left by that amount from its resting place.
                scroller.startScroll(0, 0, cursorOffset, 0, SCROLL_DURATION);
            } else {
                cursorOffset -= flashCursor.getMeasuredWidth();
                // Otherwise the scroll starts at the flash cursor's width and covers the offset
                // minus that width, in the shorter flash duration.
                scroller.startScroll(flashCursor.getMeasuredWidth(), 0, cursorOffset, 0, FLASH_DURATION);
            }
        } else {
            animMode = ANIM_SCROLL;
            int cursorOffset = progressToX(progress) - progressFill.getMeasuredWidth();
            // Scrolls from the current fill width to the target x; computeScroll feeds each
            // intermediate x to setFillWidth.
            scroller.startScroll(progressFill.getMeasuredWidth(), 0, cursorOffset, 0, SCROLL_DURATION);
        }
        this.progress = progress;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * 减去两倍cursorWidth，使view的位移控制在左右留有边距的范围内
     */
    private int progressToX(int progress) {
        // Maps progress to a fill width within the range cursorWidth to measuredWidth minus
        // cursorWidth. For example, with a width of 1000, a cursorWidth of 20 and progress 25 of
        // 100: (1000 - 40) * 0.25 + 20 = 260.
        return (int) ((1.0f * (getMeasuredWidth()) - cursorWidth * 2) * (1.0f * progress / maxProgress)) + cursorWidth;
    }

    @Override
    public void computeScroll() {
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            Log.e("ProgressDebug", "scroller: " + scroller.getCurrX() * 1.0f / scroller.getFinalX());
            if (animMode == ANIM_FLASH) {
                // 动画模式一：尾部动画
                flashCursor.setTranslationX(scroller.getCurrX());
                // stage is the share of the flash scroll done so far. For example, at 0.96 the
                // alpha is 1 - 0.96 + 0.3 = 0.34, and at 0.99 it is 1.1 - 0.99 = 0.11, with the
                // cursor now showing the flash image.
                float stage = scroller.getCurrX() * 1.0f / scroller.getFinalX();
                if (stage > FLASH_STAGE) {
                    flashCursor.setAlpha(1 - stage + 0.3f);
                    if (stage > FLASH_END_STAGE) {
                        flashCursor.setAlpha(1 - stage + 0.1f);
                        cursor.setImageResource(theme.flashDrawable);
                    }
                }
            } else if (animMode == ANIM_SCROLL) {
                // 动画模式二：整体移动动画
                setFillWidth(scroller.getCurrX());
            }
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (animMode == ANIM_FLASH) {
            setFillWidth(progressToX(progress));
            flashCursor.setVisibility(INVISIBLE);
            flashCursor.setTranslationX(0);
            flashCursor.setAlpha(1);
            cursor.setImageResource(theme.cursorDrawable);
        }
    }

    private void setFillWidth(int width) {
        ViewGroup.LayoutParams params = progressFill.getLayoutParams();
        // Skipped when the width is unchanged, which avoids a new layout pass on every frame.
        if (params.width != width) {
            params.width = width;
            // Keeps the cursor at the fill's end; for example, a width of 260 with cursorWidth 20
            // shifts the cursor by 240. It never moves left of 0.
            cursor.setTranslationX(Math.max(0, params.width - cursorWidth));
            progressFill.setLayoutParams(params);
        }
    }

    @Override
    public void run() {
        setProgress(progress);
    }

    private static class ProgressTheme {
        int fillDrawable;
        int cursorDrawable;
        int flashDrawable;
        int cursorDrawable2;
        int dividerColor;

        /**
         * Picks the night set of drawables and divider colour when the flag is true, and the day
         * set otherwise.
         */
        static ProgressTheme ofTheme(boolean hackNight) {
            ProgressTheme theme = new ProgressTheme();
            if (hackNight) {
                theme.fillDrawable = R.drawable.jiakao_practice_progress_bg_night;
                theme.cursorDrawable = R.drawable.jiakao_parctise_progress_cursor_bg_night;
                theme.flashDrawable = R.drawable.jiakao_parctise_progress_cursor_flash_bg_night;
                theme.cursorDrawable2 = R.drawable.jiakao_parctise_progress_cursor_bg_2_night;
                theme.dividerColor = R.color.practice_answer_card_split_line_color_night;
            } else {
                theme.fillDrawable = R.drawable.jiakao_practice_progress_bg_day;
                theme.cursorDrawable = R.drawable.jiakao_parctise_progress_cursor_bg_day;
                theme.flashDrawable = R.drawable.jiakao_parctise_progress_cursor_flash_bg_day;
                theme.cursorDrawable2 = R.drawable.jiakao_parctise_progress_cursor_bg_2_day;
                theme.dividerColor = R.color.practice_answer_card_split_line_color_day;
            }
            return theme;
        }
    }
}
