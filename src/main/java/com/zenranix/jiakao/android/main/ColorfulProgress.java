/*
 * Draws a horizontal progress bar by parking a coloured child view just left of this frame and
 * scrolling the frame's content right to slide the bar into view. setProgress turns a value from 0
 * to maxProgress into a negative scroll x. A Scroller animates to that x over one second, stepped
 * in computeScroll. After each global layout the current progress is applied again half a second
 * later, so a value set before the width was known still animates in.
 */
package com.zenranix.jiakao.android.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.zenranix.jiakao.android.R;

public class ColorfulProgress extends FrameLayout {
    private View progressView;
    private Scroller scroller;
    private int progressColor;
    private int progress;
    private int maxProgress = 100;

    public ColorfulProgress(Context context) {
        super(context);
        init(context);
    }

    public ColorfulProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attribute indexes 0 and 1 are read as the colour and the starting progress. The colour
        // falls back to a fixed default.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ColorfulProgress, defStyleAttr, 0);
        progressColor = typedArray.getColor(0, Color.parseColor("#1CA4ED"));
        progress = typedArray.getInt(1, 0);
        typedArray.recycle();
        init(context);
    }

    public ColorfulProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        progressView = new View(getContext());
        progressView.setBackgroundColor(progressColor);
        addView(progressView);

        // The listener stays registered, so every later layout pass schedules another setProgress.
        getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ColorfulProgress.this.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setProgress(progress);
                            }
                        }, 500);
                    }
                });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int progressLeft = progressView.getLeft();
        int progressRight = progressView.getRight();
        int progressTop = progressView.getTop();
        // The bar keeps its measured width but is shifted one width left, so its right edge meets
        // this view's left edge and it starts hidden.
        progressView.layout(progressLeft - progressRight, progressTop, progressLeft, progressView.getBottom());
    }

    public void setProgress(int preProgress) {
        // Negative values clamp to 0, and values above maxProgress are not clamped. Multiplying
        // before dividing keeps precision: width 400, progress 25 and max 100 give scroll x -100,
        // so 100 px of the bar show.
        preProgress = preProgress > 0 ? preProgress : 0;
        this.progress = preProgress;
        smoothScrollTo(-preProgress * getWidth() / maxProgress);
    }

    public void setMaxProgress(int maxProgress) {
        // A maximum of zero or less falls back to 100. Progress already shown is not rescaled.
        this.maxProgress = maxProgress > 0 ? maxProgress : 100;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    public final void startScrollBy(int dx) {
        scroller.startScroll(getScrollX(), 0, dx, 0, 1000);
        invalidate();
    }

    public final void smoothScrollTo(int x) {
        int dx = x - getScrollX();
        startScrollBy(dx);
    }

    @Override
    public void computeScroll() {
        // Runs on each draw while the scroller is active, and postInvalidate asks for the next
        // frame. A positive x would push the bar further out of view, so the animation stops
        // there.
        if (scroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int x = scroller.getCurrX();
            scrollTo(x, 0);
            if (oldX != x) {
                onScrollChanged(x, 0, oldX, 0);
            }

            if (x > 0) {
                scroller.abortAnimation();
            }

            postInvalidate();
        }
    }

    public int getProgress() {
        return progress;
    }
}
