/*
 * Overlays a panel that slides in from the right edge over a full-size content view. The panel
 * sits just beyond the right edge and is shifted left by offset, which runs from 0 (hidden) to
 * maxOffset (fully shown); both dragging and Scroller animations change offset and go through
 * applyOffset, which clamps it and sets the translation. onInterceptTouchEvent claims horizontal
 * gestures near the right edge or the visible panel, onTouchEvent turns finger movement into
 * offset changes, and on release the panel flings or settles to fully open or closed.
 * setMainContentView must be called before buildViews.
 */
package com.zenranix.jiakao.android.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import cn.mucang.android.core.utils.DisplayUtils;

import com.nineoldandroids.view.ViewHelper;

public class RightSlidingView extends FrameLayout {
    private View mainContentView;
    private View rightView;
    private Scroller scroller;
    private int maxOffset;
    /**
     * Visible width of the panel in pixels, kept within 0..maxOffset by applyOffset.
     */
    private int offset;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private int screenWidth;
    /**
     * X coordinate beyond which a touch counts as starting at the right edge.
     */
    private int edgeThreshold;
    private int downY;
    private int downX;
    private int activePointerId = -1;
    // -1: 未确定, 1: 纵向滑动, 2: 横向滑动
    private int dragDirection;
    private VelocityTracker velocityTracker;
    private OnSlidingListener slidingListener;
    private boolean startedAtEdge;
    private boolean isDragging;

    public RightSlidingView(Context context) {
        super(context);
        initOther();
    }

    public RightSlidingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOther();
    }

    public void setRightSlidingView(View menuView) {
        this.rightView = menuView;
    }

    public void setMainContentView(View mainContentView) {
        this.mainContentView = mainContentView;
    }

    /**
     * The panel gets width maxOffset and a left margin of screenWidth, so it starts just
     * off-screen to the right; a missing content view throws, a missing panel is skipped.
     */
    public void buildViews() {
        if (mainContentView == null)
            throw new IllegalArgumentException("请先调用setMainContentView(View view)方法");
        LayoutParams params =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mainContentView, params);
        if (rightView != null) {
            LayoutParams params2 = new LayoutParams(maxOffset, LayoutParams.MATCH_PARENT);
            params2.leftMargin = screenWidth;
            addView(rightView, params2);
        }
    }

    public void open() {
        if (offset < maxOffset) {
            if (!scroller.isFinished())
                scroller.abortAnimation();
            // Animates from the current offset to maxOffset over 250 ms, any running animation
            // being stopped first; computeScroll applies each step.
            scroller.startScroll(offset, 0, maxOffset - offset, 0, 250);
            postInvalidate();
            if (slidingListener != null) slidingListener.onSlidingOpening();
        }
    }

    private boolean isOpened() {
        return offset >= maxOffset;
    }

    private void initOther() {
        scroller = new Scroller(getContext(), new LinearInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // The doubled slop is the horizontal drag threshold; half of it, the platform slop, is the
        // vertical threshold in both touch handlers.
        touchSlop = configuration.getScaledTouchSlop() * 2;
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        screenWidth = DisplayUtils.getCurrentDisplayMetrics().widthPixels;
        // Example: on a 1080 px screen with a scaled edge slop of 36 px, edgeThreshold = 1080 - 54
        // = 1026.
        edgeThreshold = (int) (screenWidth - configuration.getScaledEdgeSlop() * 1.5);
        // Example: on a 1080 px screen, maxOffset = (int) 661.5 = 661.
        maxOffset = (int) (0.6125F * screenWidth);
        dragDirection = -1;
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void initVelocityTrackerIfNotExists() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void applyOffset() {
        if (offset > maxOffset) offset = maxOffset;
        if (offset < 0) offset = 0;
        // Negative translation pulls the panel left from its off-screen margin, revealing offset
        // pixels of it.
        ViewHelper.setTranslationX(rightView, -offset);
        postInvalidate();
    }

    private void fling(int velocity) {
        // Positive velocity, a rightward finger, closes to 0 and anything else opens to maxOffset;
        // the closing listener fires only when the scroll distance is negative.
        scroller.startScroll(offset, 0, velocity > 0 ? -offset : maxOffset - offset, 0, 250);
        postInvalidate();
        if ((velocity > 0 ? -offset : maxOffset - offset) < 0 && slidingListener != null) {
            slidingListener.onSlidingClosing();
        }
    }

    private void settle() {
        if (offset > 0 && offset < maxOffset) {
            // Snaps a half-open panel to the nearer end; with maxOffset 661 the midpoint is 330,
            // so offset 400 scrolls +261 to open and offset 200 scrolls -200 to closed, notifying
            // closing.
            int newOffset = offset > (int) (1 * maxOffset / 2.0f) ? maxOffset - offset : -offset;
            scroller.startScroll(offset, 0, newOffset, 0, 250);
            postInvalidate();
            if (newOffset < 0 && slidingListener != null) {
                slidingListener.onSlidingClosing();
            }
        }
    }

    private void endDrag() {
        activePointerId = -1;
        isDragging = false;
        recycleVelocityTracker();
    }

    @Override
    public void computeScroll() {
        // While the animation runs, its position becomes offset; applyOffset's postInvalidate
        // brings the next computeScroll until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrX();
            applyOffset();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE && isDragging) return true;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    int currentX = downX = (int) ev.getX();
                    downY = (int) ev.getY();
                    activePointerId = ev.getPointerId(0);
                    initVelocityTrackerIfNotExists();
                    // A down claims the gesture only while the panel is not fully open and the
                    // touch is at or right of the nearer of the panel's left edge and the edge
                    // threshold.
                    if (!isOpened() && currentX >= Math.min(screenWidth - offset, edgeThreshold)) {
                        isDragging = true;
                    }
                    if (isDragging && !scroller.isFinished()) {
                        dragDirection = MotionEvent.ACTION_MOVE;
                    } else {
                        dragDirection = -1;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    int pointerIndex = ev.findPointerIndex(activePointerId);
                    currentX = (int) ev.getX(pointerIndex);
                    if (pointerIndex == -1) break;
                    // Vertical movement beyond the platform slop leaves the gesture to the
                    // children.
                    if (Math.abs(ev.getY(pointerIndex) - downY) > touchSlop / 2) return false;
                    if (Math.abs(currentX - downX) > touchSlop) {
                        // Past the horizontal slop, intercepts unless the finger moves right while
                        // closed or from left of the panel, or moves left from a start away from
                        // the edge.
                        return !((currentX > downX && offset == 0) || (currentX > downX &&
                                downX < screenWidth - offset) || (currentX < downX &&
                                downX < edgeThreshold));
                    }
                    break;
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                    endDrag();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception above is printed and the current isDragging is returned.
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            initVelocityTrackerIfNotExists();
            // Every event, the down included, goes to the tracker so the release velocity covers
            // the whole gesture.
            velocityTracker.addMovement(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (isDragging) {
                        scroller.abortAnimation();
                        ViewParent parent = getParent();
                        if (parent != null)
                            parent.requestDisallowInterceptTouchEvent(true);
                    }
                    if (downX > edgeThreshold) startedAtEdge = true;
                    // Returning false on a down means no further events of that gesture reach this
                    // method.
                    if (!startedAtEdge && !isDragging) return false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex == -1) break;
                    // Direction is decided once per gesture, vertical checked first, so a diagonal
                    // past both thresholds counts as vertical.
                    if (dragDirection == -1)
                        if (Math.abs(event.getY(pointerIndex) - downY) > touchSlop / 2) {
                            dragDirection = 1;
                        } else if (Math.abs(event.getX(pointerIndex) - downX) > touchSlop) {
                            dragDirection = MotionEvent.ACTION_MOVE;
                        }
                    if (dragDirection == MotionEvent.ACTION_MOVE) {
                        int delta = downX - (int) event.getX(pointerIndex);
                        // A positive delta means the finger moved left and opens the panel
                        // further; movement past either end is refused.
                        if ((delta > 0 && offset >= maxOffset) || (offset <= 0 && delta < 0)) return false;
                        if (!isDragging) {
                            ViewParent parent = getParent();
                            if (parent != null)
                                parent.requestDisallowInterceptTouchEvent(true);
                            isDragging = true;
                            // The first drag step subtracts the slop already travelled so the
                            // panel does not jump; with touchSlop 32 and a 40 px leftward move,
                            // delta becomes 8.
                            delta = delta > 0 ? delta - touchSlop : touchSlop + delta;
                        }
                        if (isDragging) {
                            // Resetting the down point makes each later delta count only from the
                            // previous event.
                            downX = (int) event.getX();
                            downY = (int) event.getY();
                            offset = delta + offset;
                            applyOffset();
                        }
                        break;
                    }
                    // A gesture that is still undecided or vertical ends dragging and is released.
                    isDragging = false;
                    return false;
                case MotionEvent.ACTION_UP:
                    if (isDragging) {
                        // Velocity is in pixels per second, capped at maxFlingVelocity; faster
                        // than the minimum flings, slower settles.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        int velocity = (int) velocityTracker.getXVelocity(event.getPointerId(activePointerId));
                        if (Math.abs(velocity) > minFlingVelocity) {
                            fling(velocity);
                        } else {
                            settle();
                        }
                        endDrag();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    endDrag();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every event that reaches this point is consumed.
        return true;
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    public void setRightSlidingListener(OnSlidingListener slidingListener) {
        this.slidingListener = slidingListener;
    }

    public interface OnSlidingListener {
        void onSlidingOpening();
        void onSlidingClosing();
    }
}
