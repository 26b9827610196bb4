/*
 * Scroll view whose header child can be hidden with a negative top margin and pulled back into
 * view by dragging down at the top of the content. onMeasure resolves the header from headerViewId
 * and records its height. onInterceptTouchEvent starts tracking a touch only when the content is
 * at the top and the header is hidden, and onTouchEvent turns movement into either a header drag
 * (dragState 1) or a content scroll (3). A header drag moves the margin with the finger and, on
 * release, settles it open or closed through HeaderAnimation, while scrolling past a visible
 * header collapses it at once.
 */
package com.zenranix.jiakao.android.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.zenranix.jiakao.android.core.R;
import com.zenranix.jiakao.android.core.ui.common.StaticScrollView;

public class HideHeaderScrollView extends StaticScrollView {

    // 0: idle, 1: dragging the header, 3: scrolling the content
    private int dragState = 0;

    private View headerView;
    /**
     * Must be the positive id of a descendant whose layout params are MarginLayoutParams; 0 or -1
     * turns off all header handling.
     */
    private int headerViewId;
    private int headerViewHeight;
    private boolean headerHidden;
    private boolean headerExpanded;
    private ViewGroup.MarginLayoutParams headerParams;
    private HeaderAnimation animation;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private float downY;
    private boolean tracking;
    /**
     * One-shot: on the first measured header height it schedules hideHeader() after 1500 ms and
     * clears itself.
     */
    private boolean autoHideAfterFirstShow;

    public HideHeaderScrollView(Context context) {
        super(context);
        initOther(context, null);
    }

    public HideHeaderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOther(context, attrs);
    }

    public HideHeaderScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initOther(context, attrs);
    }

    private void initOther(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JiaKao__HideHeaderScrollView);
            this.headerViewId = a.getResourceId(R.styleable.JiaKao__HideHeaderScrollView_jiakaoHeaderViewId, -1);
            a.recycle();
        }
        animation = new HeaderAnimation();
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setHeaderViewId(int headerViewId) {
        this.headerViewId = headerViewId;
        // Clearing the cached view makes the next onMeasure look up the new id.
        headerView = null;
    }

    public void setAutoHideAfterFirstShow(boolean autoHideAfterFirstShow) {
        this.autoHideAfterFirstShow = autoHideAfterFirstShow;
    }

    public int getHeaderViewHeight() {
        return headerViewHeight;
    }

    private void hideHeader() {
        if (headerView != null) {
            // Does nothing while an animation is running; see HeaderAnimation.animateTo.
            animation.animateTo(headerParams.topMargin, -headerViewHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        findHeaderView();
        if (headerView != null) {
            int headerViewMeasuredHeight = headerView.getMeasuredHeight();
            // Runs only when the height changes; a hidden header gets the new negative height as
            // its margin, so it stays fully off screen after a resize.
            if (headerViewHeight != headerViewMeasuredHeight) {
                headerViewHeight = headerViewMeasuredHeight;
                if (autoHideAfterFirstShow) {
                    autoHideAfterFirstShow = false;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideHeader();
                        }
                    }, 1500);
                } else if (headerHidden) {
                    headerParams.topMargin = -headerViewMeasuredHeight;
                    headerView.setLayoutParams(headerParams);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pull-down tracking starts only at scroll position 0 with the header hidden.
                if (getScrollY() == 0 && headerHidden) {
                    tracking = true;
                    downY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragState = 0;
                tracking = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        initVelocityTrackerIfNotExists();
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragState == 0 && headerView != null) {
                    // Downward movement beyond the slop starts a header drag and turns off
                    // overscroll; otherwise movement of a third of the slop (e.g. 8 px for a 24 px
                    // slop) counts as a content scroll.
                    if (tracking && ev.getY() - downY > touchSlop) {
                        dragState = 1;
                        setOverScrollMode(OVER_SCROLL_NEVER);
                    } else if (Math.abs(ev.getY() - downY) >= Math.abs(touchSlop / 3)) {
                        dragState = 3;
                        // Collapses the header once the content has scrolled past the visible
                        // header's height.
                        if (!headerHidden && getScrollY() >= headerViewHeight) {
                            collapseHeader();
                        }
                    }
                }
                if (dragState == 1 && headerHidden) {
                    moveHeader(ev.getY() - downY);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            case MotionEvent.ACTION_UP:
                // Releasing a partly hidden header snaps it open or closed; a header already
                // pulled fully open (margin 0) is no longer hidden and is left as it is.
                if (dragState == 1 && headerHidden) {
                    settleHeader();
                }
                endDrag();
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void settleHeader() {
        // Opens when at least 20% of the header shows: with height 200 the threshold is -160, so
        // -150 animates to 0 and -170 goes back to -200.
        if (headerParams.topMargin >= -headerViewHeight * 0.8) {
            animation.animateTo(headerParams.topMargin, 0);
            headerExpanded = true;
        } else {
            headerExpanded = false;
            animation.animateTo(headerParams.topMargin, -headerViewHeight);
        }
    }

    private void endDrag() {
        dragState = 0;
        tracking = false;
        setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        recycleVelocityTracker();
    }

    private void moveHeader(float y) {
        // Offsets the pull so one full header height of drag shows it completely; with height 200,
        // a 50 px pull gives -150 and anything past 200 px clamps to 0.
        int target = Math.min(0, (int) (y - headerViewHeight));
        target = Math.max(-headerViewHeight, target);
        setHeaderTopMargin(target);
    }

    private void setHeaderTopMargin(int topMargin) {
        headerParams.topMargin = topMargin;
        headerView.setLayoutParams(headerParams);
        // Any negative margin counts as hidden, even when the header is partly shown.
        headerHidden = headerParams.topMargin < 0;
    }

    private void collapseHeader() {
        if (headerParams != null) {
            int origin = headerParams.topMargin;
            headerParams.topMargin = -headerViewHeight;
            headerView.setLayoutParams(headerParams);
            // Scrolls by the distance the header moved up, so the content stays still on screen;
            // e.g. height 200 from margin 0 scrolls by -200.
            scrollBy(0, -headerViewHeight - origin);
        }
        headerHidden = true;
        headerExpanded = false;
    }

    private void findHeaderView() {
        // Resolved once and cached; the cast assumes MarginLayoutParams.
        if (headerView == null && headerViewId > 0) {
            headerView = findViewById(headerViewId);
            headerParams = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
        }
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void initVelocityTrackerIfNotExists() {
        if (velocityTracker == null && headerView != null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private class HeaderAnimation extends Animation {

        int fromMargin;
        int toMargin;

        /**
         * Ignored while an earlier run is in progress, so of overlapping calls only the first
         * target is reached.
         */
        public void animateTo(int from, int to) {
            if (headerView != null && (!hasStarted() || hasEnded())) {
                fromMargin = from;
                toMargin = to;
                // Duration scales with distance, 500 ms for a full header height; e.g. -150 to 0
                // with height 200 takes 375 ms.
                long duration = Math.abs((long) ((toMargin - fromMargin) * 1f / headerViewHeight * 500));
                setDuration(duration);
                headerView.startAnimation(this);
            }
        }

        @Override
        protected void ensureInterpolator() {
            // Replaces the default interpolator, so the movement speeds up toward its end.
            setInterpolator(new AccelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Each frame writes the margin through setHeaderTopMargin, so headerHidden follows the
            // animation and turns false only at 0.
            int topMargin = (int) (fromMargin + (toMargin - fromMargin) * interpolatedTime);
            setHeaderTopMargin(topMargin);
        }
    }
}
