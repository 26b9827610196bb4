/*
 * Pages vertically by scrolling: each page sits one container height below the previous one, and
 * the view's scrollY picks the page shown. setAdapter instantiates every page at once and keeps
 * the adapter's objects in items, whose indices are the page positions onLayout uses to place
 * children through isViewFromObject. Touch input passes through onInterceptTouchEvent, which
 * claims vertical drags, to onTouchEvent, which scrolls with the finger and picks a target page on
 * release. scrollToItem then starts the Scroller, and computeScroll advances it frame by frame.
 * Scroll changes, selection and state transitions are reported to a single listener.
 */
package com.zenranix.jiakao.android.ui.common.vertical_pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager that pages vertically, one full-height page at a time. Every page of the adapter is
 * instantiated up front (it is meant for a few intro pages); a drag moves the pages with the
 * finger and a fling or a drag past half a page settles on the next page.
 */
public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /**
     * Adapter objects in page order: index i is page i, and the list size is the page count.
     */
    private final List<Object> items = new ArrayList<>();
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VerticalPagerAdapter adapter;
    private OnPageChangeListener listener;
    private VelocityTracker velocityTracker;
    private int currentItem;
    private int scrollState = SCROLL_STATE_IDLE;
    private float downX;
    private float downY;
    private float lastY;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // The fling threshold is four times the platform minimum, so only a clear fling overrides
        // the half-page rule.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void setAdapter(VerticalPagerAdapter adapter) {
        // The old adapter destroys each page it created, inside one start/finish update, before
        // the new adapter is set up.
        if (this.adapter != null) {
            this.adapter.startUpdate(this);
            for (int i = 0; i < items.size(); i++) {
                this.adapter.destroyItem(this, i, items.get(i));
            }
            this.adapter.finishUpdate(this);
        }
        items.clear();
        removeAllViews();
        this.adapter = adapter;
        currentItem = 0;
        // Every new adapter starts on page 0, with no animation and no onPageSelected callback.
        scrollTo(0, 0);
        if (adapter != null) {
            adapter.startUpdate(this);
            for (int i = 0; i < adapter.getCount(); i++) {
                items.add(adapter.instantiateItem(this, i));
            }
            adapter.finishUpdate(this);
        }
        requestLayout();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        scrollToItem(item, 0);
    }

    private int getPageCount() {
        return items.size();
    }

    /**
     * Linear search run for each child in onLayout; it returns -1 for a child the adapter does not
     * own, and onLayout skips that child.
     */
    private int positionOf(View child) {
        for (int i = 0; i < items.size(); i++) {
            if (adapter.isViewFromObject(child, items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec size under EXACTLY and AT_MOST, and 0 under UNSPECIFIED.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pageHeight = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            if (position < 0) {
                continue;
            }
            // The page step is the full height including padding, the same step as currentItem *
            // getHeight() used for scrolling. Example: height 800 puts page 2's top at 1600 plus
            // the top padding.
            int top = position * pageHeight + getPaddingTop();
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        // After a size change with no animation running, snaps to the current page so it stays
        // aligned to the new height.
        if (changed && scroller.isFinished()) {
            scrollTo(0, currentItem * pageHeight);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                // lastY is reset here so the first drag move scrolls from the touch point.
                downY = lastY = ev.getY();
                if (!scroller.isFinished()) {
                    // Catch a settling page.
                    scroller.abortAnimation();
                    setScrollState(SCROLL_STATE_DRAGGING);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = Math.abs(ev.getY() - downY);
                // Only a move beyond the slop that is more vertical than horizontal is claimed;
                // horizontal moves stay with the children.
                if (dy > touchSlop && dy > Math.abs(ev.getX() - downX)) {
                    // Starting the drag from the current point keeps the slop distance from
                    // jumping the pages.
                    lastY = ev.getY();
                    setScrollState(SCROLL_STATE_DRAGGING);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages, touches are not consumed.
        if (getPageCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = lastY = ev.getY();
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Starts a drag for touches that reach here without interception.
                if (scrollState != SCROLL_STATE_DRAGGING && Math.abs(ev.getY() - downY) > touchSlop) {
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                if (scrollState == SCROLL_STATE_DRAGGING) {
                    int maxScroll = (getPageCount() - 1) * getHeight();
                    // A finger moving up raises scrollY; the result is clamped between page 0 and
                    // the last page's top, so nothing scrolls past either end.
                    int y = (int) (getScrollY() + lastY - ev.getY());
                    scrollTo(0, Math.max(0, Math.min(maxScroll, y)));
                }
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                int height = Math.max(1, getHeight());
                // page is the one whose top is at or above the visible top, and offset is how far
                // the view has moved toward the next page. Example: height 800 and scrollY 1000
                // give page 1 with offset 0.25.
                int page = getScrollY() / height;
                float offset = (float) (getScrollY() - page * height) / height;
                int target;
                // A negative velocity is an upward fling and shows the next page; a downward fling
                // keeps page, the one partly shown above. Otherwise the nearer page wins: offset
                // 0.25 keeps page, and 0.6 moves to page + 1.
                if (velocity < -minFlingVelocity) {
                    target = page + 1;
                } else if (velocity > minFlingVelocity) {
                    target = page;
                } else {
                    target = offset > 0.5f ? page + 1 : page;
                }
                // A cancelled gesture also settles on a page, so the view never rests between
                // pages.
                scrollToItem(target, velocity);
                break;
        }
        return true;
    }

    private void scrollToItem(int item, int velocity) {
        if (getPageCount() == 0) {
            return;
        }
        // Clamps out-of-range requests to the first or last page.
        item = Math.max(0, Math.min(getPageCount() - 1, item));
        int dy = item * getHeight() - getScrollY();
        if (dy == 0) {
            // Already aligned: no animation, straight to idle.
            setScrollState(SCROLL_STATE_IDLE);
        } else {
            // Duration grows with distance and shrinks with speed, kept within 200 to 600 ms.
            // Example: height 800 and dy 800 give 800 * 1000 / 800 = 1000 at velocity 0, capped to
            // 600; velocity 3200 gives 800000 / 4000 = 200.
            int duration = Math.min(600, Math.max(200, Math.abs(dy) * 1000 / Math.max(1, Math.abs(velocity) + getHeight())));
            scroller.startScroll(0, getScrollY(), 0, dy, duration);
            setScrollState(SCROLL_STATE_SETTLING);
            postInvalidateOnAnimation();
        }
        // onPageSelected fires when the target is chosen, before the animation ends, and not when
        // the target is already the current page.
        if (item != currentItem) {
            currentItem = item;
            if (listener != null) {
                listener.onPageSelected(item);
            }
        }
    }

    @Override
    public void computeScroll() {
        // Each frame moves scrollY to the Scroller's position and schedules the next frame; once
        // the Scroller finishes, the settling state falls back to idle.
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (scrollState == SCROLL_STATE_SETTLING) {
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null && getHeight() > 0) {
            // Reports the page at the top and its fraction toward the next one, for drags,
            // animations and snaps alike. Example: height 800 and t 1200 give position 1, offset
            // 0.5 and 400 pixels.
            int position = t / getHeight();
            int offsetPixels = t - position * getHeight();
            listener.onPageScrolled(position, (float) offsetPixels / getHeight(), offsetPixels);
        }
    }

    private void setScrollState(int state) {
        // The listener is told only of actual state changes.
        if (scrollState != state) {
            scrollState = state;
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }
        }
    }
}
