package com.zenranix.jiakao.android.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A fixed page transformer pins the page to the right in place while the current page slides off
 * above it, since reverse drawing order puts left pages on top. The ViewPager's private scroller
 * is swapped by reflection for one whose duration and easing switch after requestFastScroll. The
 * pendingFastScroll and fastScrolling flags pass state from the scroller to the interpolator.
 */
public class PracticeViewPager extends ViewPager {

    private boolean pendingFastScroll;
    private boolean transformerSet;
    private boolean fastScrolling;

    public PracticeViewPager(Context context) {
        super(context);
        initScroller();
    }

    public PracticeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * Only the first non-null transformer is accepted. Because the constructor installs one, later
     * calls, including ones passing null, change nothing.
     */
    @Override
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        if (transformer != null && !transformerSet) {
            super.setPageTransformer(reverseDrawingOrder, transformer);
            transformerSet = true;
        }
    }

    private void initScroller() {
        try {
            // Relies on ViewPager's private field name "mScroller". If the lookup fails, the stack
            // trace is printed, the stock scroller stays, and the transformer below is still
            // installed.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedDurationScroller scroller = new FixedDurationScroller(getContext(), new DecelerateScrollInterpolator(2f));
            mScroller.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                // Positions in (0, 1] belong to the page entering from the right. Shifting it left
                // by width*position cancels its scroll movement so that it stays still.
                if (position > 0 && position <= 1)
                    view.setTranslationX((int) (-view.getWidth() * position));
                else
                    view.setTranslationX(0);
            }
        });
    }

    /**
     * One-shot flag that is consumed by the next startScroll.
     */
    public void requestFastScroll() {
        pendingFastScroll = true;
    }

    private class FixedDurationScroller extends Scroller {
        public FixedDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            Log.e("tester", "startScroll: " + pendingFastScroll);
            if (pendingFastScroll) {
                // Stretches the fast scroll to at least 500 ms and switches the interpolator to
                // the accelerating curve. fastScrolling stays true until the next startScroll
                // clears it.
                duration = Math.max(500, duration);
                fastScrolling = true;
                pendingFastScroll = false;
            } else {
                fastScrolling = false;
            }
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }

    private class DecelerateScrollInterpolator extends AccelerateInterpolator {

        public DecelerateScrollInterpolator(float factor) {
            super(factor);
        }

        @Override
        public float getInterpolation(float input) {
            if (fastScrolling) {
                // AccelerateInterpolator with factor 2 returns input^4, so at input 0.5 only
                // 0.0625 of the distance is covered.
                return super.getInterpolation(input);
            }

            // Quintic ease-out (input-1)^5+1: at input 0.5 this gives 0.96875, so most of the
            // distance is covered early.
            input -= 1.0f;
            return input * input * input * input * input + 1.0f;
        }
    }

}
