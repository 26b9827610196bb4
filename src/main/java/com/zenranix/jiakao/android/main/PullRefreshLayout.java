/*
 * Turns a FrameLayout into a pull-down container: two children, matched by configurable ids, are
 * placed stacked above the top edge and are revealed by scrolling the layout itself to negative Y.
 * Every scroll, whether from code or from the Scroller animation started by animateScrollBy and
 * stepped in computeScroll, passes through scrollTo. scrollTo clamps the position to between zero
 * and minus the behind height, recomputes the pullState bitmask and fires show or hide callbacks
 * on each flag that changed. The add, remove, attach and detach overrides keep the actionView and
 * toolView references in step with the real children. While pulled, the target view's scrollbar is
 * hidden and restored again at rest.
 */
package com.zenranix.jiakao.android.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import cn.mucang.android.core.config.AppRuntime;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.utils.AppHelper;

/**
 * Pulldown layout. The tool view and the action view are laid out above the contents and are exposed,
 * together with the behind area, when the layout is scrolled down.
 */
public class PullRefreshLayout extends FrameLayout{

    /**
     * Bound from children whose id equals actionViewId or toolViewId; null while no such child is
     * attached.
     */
    private View actionView, toolView;
    /**
     * Scroll targets consulted for the at-top check, the scroll range and scrollbar hiding;
     * clearScrollTargets nulls both.
     */
    private AdapterView<?> targetAdapterView;
    /**
     * The two view heights are measured in onLayout and are zero while the view is absent or
     * hidden; baseBehindHeight comes from setBehindViewHeight, and baseBehindHeight plus
     * toolViewHeight is the deepest allowed pull.
     */
    private int actionViewHeight = 0, toolViewHeight = 0, baseBehindHeight = 0;
    private View targetView;
    private final int actionViewId, toolViewId;
    private final Rect mTempRect = new Rect();
    private final Scroller scroller;// the scroller used to scroll the contents of page.
    private boolean actionViewVisible = false, toolViewVisible = false, pullDownAllowed = false, enableStopInActionView = false, interceptTouch = false;
    private boolean pullEnable = true;
    private final Animation rotateUpAnimation, rotateDownAnimation;
    private OnBehindViewPullListener actionListener, toolListener, behindListener;
    private final int touchSlop;// the touch offset to make sure we are scrolling
    boolean intercepted = false;
    private OnScrollListener scrollListener;
    /**
     * Bitmask of PULL_STATE_* flags, rebuilt on every scrollTo and compared with its old value to
     * detect transitions.
     */
    private int pullState;
    private PullStateListener pullStateListener;
    /**
     * Scrolls down by the full behind height, which brings a fully open layout from minus that
     * height back to 0.
     */
    private Runnable closeBehindRunnable = new Runnable() {
        @Override
        public void run() {
            animateScrollBy(getBehindViewHeight());
        }

    };

    /**
     * Constructor for code use; it keeps the default ids and creates no EdgeEffect, so draw and
     * computeScroll skip the glow.
     */
    public PullRefreshLayout(Context context) {
        super(context);
        actionViewId = R.id.action_view;
        toolViewId = R.id.tool_view;
        scroller = new Scroller(context);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // Both animations are loaded through the application context from AppRuntime, not through
        // the context passed in.
        rotateUpAnimation = AnimationUtils.loadAnimation(AppRuntime.getContext(), R.anim.rotate_up);
        rotateDownAnimation = AnimationUtils.loadAnimation(AppRuntime.getContext(), R.anim.rotate_down);
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Needed so that draw() runs for a ViewGroup and can paint the edge glow over the
        // children.
        setWillNotDraw(false);
        //read the ids of the action view and the tool view, defaulting to R.id.action_view and R.id.tool_view
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PullActivateLayout, defStyle, 0);
        actionViewId = typedArray.getResourceId(0, R.id.action_view);
        toolViewId = typedArray.getResourceId(1, R.id.tool_view);
        typedArray.recycle();
        scroller = new Scroller(context);
        if (edgeEffect == null) {
            edgeEffect = new EdgeEffect(context);
        }
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        rotateUpAnimation = AnimationUtils.loadAnimation(AppRuntime.getContext(), R.anim.rotate_up);
        rotateDownAnimation = AnimationUtils.loadAnimation(AppRuntime.getContext(), R.anim.rotate_down);
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * bind the action view and the tool view to specific variable names in this class,
     * and other code will be irrelevant to the contents of our children views.
     *
     * @param view the view, representing one of the children views
     */
    private void bindChildView(View view) {
        if (view == null) {
            return;
        }
        // Only the first child with a matching id is bound; later ones with the same id are
        // ignored until the reference is cleared by a removal or detach.
        if (actionView == null) {
            if (view.getId() == actionViewId) {
                actionView = view;
            }
        }
        if (toolView == null) {
            if (view.getId() == toolViewId) {
                toolView = view;
            }
        }
        checkActionView();
    }

    private void checkActionView() {
        //oops, no necessary views.
        if (actionView == null) {
        }
    }

    /**
     * Paints the edge glow after the children, at the top of the visible area.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (edgeEffect != null) {
            final int scrollY = getScrollY();
            if (!edgeEffect.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                // min(0, scrollY) moves the glow up with the pull, so it stays at the visible top
                // while scrollY is negative.
                canvas.translate(getPaddingLeft(), Math.min(0, scrollY));
                edgeEffect.setSize(width, getHeight());
                // EdgeEffect.draw returns true while its animation is still running, so invalidate
                // schedules the next frame.
                if (edgeEffect.draw(canvas)) {
                    invalidate();
                }
                canvas.restoreToCount(restoreCount);
            }
        }
    }



    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Binding happens before the child is added, so the reference is already set when layout
        // runs.
        bindChildView(child);
        super.addView(child, index, params);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        bindChildView(child);
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    public void removeView(View view) {
        if (actionView == view) {
            actionView = null;
        }
        if (toolView == view) {
            toolView = null;
        }
        super.removeView(view);
    }

    @Override
    public void removeViewInLayout(View view) {
        if (actionView == view) {
            actionView = null;
        }
        if (toolView == view) {
            toolView = null;
        }
        super.removeViewInLayout(view);
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        // References are cleared before calling super, because the indices stop resolving once the
        // children are removed.
        for (int ii = start; ii < start + count; ii++) {
            View view = getChildAt(ii);
            if (actionView == view) {
                actionView = null;
            }
            if (toolView == view) {
                toolView = null;
            }
        }
        super.removeViewsInLayout(start, count);
    }

    @Override
    public void removeViewAt(int index) {
        View view = getChildAt(index);
        if (actionView == view) {
            actionView = null;
        }
        if (toolView == view) {
            toolView = null;
        }
        super.removeViewAt(index);
    }

    @Override
    public void removeViews(int start, int count) {
        for (int ii = start; ii < start + count; ii++) {
            View view = getChildAt(ii);
            if (actionView == view) {
                actionView = null;
            }
            if (toolView == view) {
                toolView = null;
            }
        }
        super.removeViews(start, count);
    }

    @Override
    public void removeAllViews() {
        // Every child goes away, so both references are dropped without checking.
        actionView = null;
        toolView = null;
        super.removeAllViews();
    }

    @Override
    public void removeAllViewsInLayout() {
        actionView = null;
        toolView = null;
        super.removeAllViewsInLayout();
    }

    @Override
    protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        // Re-binds a child that was detached and is now attached again, since the detach overrides
        // cleared its reference.
        bindChildView(child);
        super.attachViewToParent(child, index, params);
    }

    @Override
    protected void detachViewFromParent(View child) {
        if (actionView == child) {
            actionView = null;
        }
        if (toolView == child) {
            toolView = null;
        }
        super.detachViewFromParent(child);
    }

    @Override
    protected void detachViewFromParent(int index) {
        View view = getChildAt(index);
        if (actionView == view) {
            actionView = null;
        }
        if (toolView == view) {
            toolView = null;
        }
        super.detachViewFromParent(index);
    }

    @Override
    protected void detachViewsFromParent(int start, int count) {
        for (int ii = start; ii < start + count; ii++) {
            View view = getChildAt(ii);
            if (actionView == view) {
                actionView = null;
            }
            if (toolView == view) {
                toolView = null;
            }
        }
        super.detachViewsFromParent(start, count);
    }

    @Override
    protected void detachAllViewsFromParent() {
        actionView = null;
        toolView = null;
        super.detachAllViewsFromParent();
    }

    /**
     * One may set the action view by a degrade approach, if they do not use xml files,
     *
     * @param actionView
     */
    public void setActionView(View actionView) {
        // The id is set before addView so bindChildView matches it; if an action view is already
        // bound, the new one is added as a child but not bound.
        if (actionView != null) {
            actionView.setId(actionViewId);
            addView(actionView);
        } else {
            // Passing null only drops the reference; the old view stays a child of the layout.
            this.actionView = null;
        }
    }

    /**
     * set tool view
     *
     * @param toolView
     */
    public void setToolView(View toolView) {
        if (toolView != null) {
            toolView.setId(toolViewId);
            addView(toolView);
        } else {
            this.toolView = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // After FrameLayout places the children, the tool view is moved so its bottom meets the top
        // of this layout, and the action view sits directly above it. With a 120px tool view and an
        // 80px action view: tool at [-120, 0], action at [-200, -120].
        super.onLayout(changed, l, t, r, b);
        // children are positioned in this layout's own coordinates
        t = 0;
        // the tool view and above it the action view are placed above the top of the contents
        if (toolView != null) {
            View view = toolView;
            // Height is taken from the bounds FrameLayout just assigned, so the view keeps its
            // measured height while being moved upward.
            int top = t - (view.getBottom() - view.getTop());
            view.layout(view.getLeft(), top, view.getRight(), t);
            // A GONE tool view counts as zero height, but an INVISIBLE one still counts.
            toolViewHeight = (view.getVisibility() != View.GONE )? t - top : 0;
            // Moves the anchor up so the action view is stacked directly above the tool view.
            t = top;
        }
        if (actionView != null) {
            View view = actionView;
            int top = t - (view.getBottom() - view.getTop());
            view.layout(view.getLeft(), top, view.getRight(), t);
            // Unlike the tool view, the action view counts only when it is VISIBLE.
            actionViewHeight = (view.getVisibility() == View.VISIBLE )? t - top : 0;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Positive y is forced to 0, so the contents never scroll up past the top.
        y = Math.min(y, 0);
        int temp = pullState;
        // The listener gets y after the top clamp but before the clamp to the deepest pull.
        if (scrollListener != null) {
            scrollListener.onScrolled(y);
        }
        // With baseBehindHeight 300 and toolViewHeight 120, y never goes below -420.
        if (y < -getBehindViewHeight()) {
            y = -getBehindViewHeight();
        }
        // This test reads the previous scroll position, getScrollY(), not the new y: the flag is
        // set when the new y is negative and the layout was already pulled at least
        // toolViewHeight. With a tool height of 120, a previous scroll of -120 and a new y of -50
        // set it.
        if(y < 0 && getScrollY() + toolViewHeight <= 0) {
            pullState |= PullRefreshLayout.PULL_STATE_SHOW_TOOL;
        } else {
            pullState &= ~PullRefreshLayout.PULL_STATE_SHOW_TOOL;
        }
        // Set once the pull has passed the tool view and a visible action view exists.
        if (y < -toolViewHeight && actionViewHeight > 0) {
            pullState |= PullRefreshLayout.PULL_STATE_SHOW_ACTION;
        } else {
            pullState &= ~PullRefreshLayout.PULL_STATE_SHOW_ACTION;
        }
        if (y < -(actionViewHeight + toolViewHeight)) {
            pullState |= PullRefreshLayout.PULL_STATE_SHOW_LIST;
        } else {
            pullState &= ~PullRefreshLayout.PULL_STATE_SHOW_LIST;
        }
        if (y <= -baseBehindHeight) {
            pullState |= PullRefreshLayout.PULL_STATE_SHOW_BEHIND;
        } else {
            pullState &= ~PullRefreshLayout.PULL_STATE_SHOW_BEHIND;
        }

        // Callbacks fire only on a flag transition, never on every scroll step; pull start and end
        // follow the list flag.
        if(pullState != temp) {
            if(pullStateListener != null) {
                if((temp & PullRefreshLayout.PULL_STATE_SHOW_LIST) == 0 && (pullState & PullRefreshLayout.PULL_STATE_SHOW_LIST) != 0) {
                    pullStateListener.onPullStart();
                } else if((temp & PullRefreshLayout.PULL_STATE_SHOW_LIST) != 0 && (pullState & PullRefreshLayout.PULL_STATE_SHOW_LIST) == 0) {
                    pullStateListener.onPullEnd();
                }
            }
            if(actionListener != null) {
                if((temp & PullRefreshLayout.PULL_STATE_SHOW_ACTION) == 0 && (pullState & PullRefreshLayout.PULL_STATE_SHOW_ACTION) != 0) {
                    actionListener.onShow();
                } else if((temp & PullRefreshLayout.PULL_STATE_SHOW_ACTION) != 0 && (pullState & PullRefreshLayout.PULL_STATE_SHOW_ACTION) == 0) {
                    actionListener.onHide();
                }
            }
            if(toolListener != null) {
                if((temp & PullRefreshLayout.PULL_STATE_SHOW_TOOL) == 0 && (pullState & PullRefreshLayout.PULL_STATE_SHOW_TOOL) != 0) {
                    toolListener.onShow();
                } else if((temp & PullRefreshLayout.PULL_STATE_SHOW_TOOL) != 0 && (pullState & PullRefreshLayout.PULL_STATE_SHOW_TOOL) == 0) {
                    toolListener.onHide();
                }
            }
            if(behindListener != null) {
                if((temp & PullRefreshLayout.PULL_STATE_SHOW_BEHIND) == 0 && (pullState & PullRefreshLayout.PULL_STATE_SHOW_BEHIND) != 0) {
                    behindListener.onShow();
                    // A fixed event label is passed to AppHelper.onEvent each time the behind area
                    // becomes shown.
                    AppHelper.onEvent("下拉-切换科目");
                } else if((temp & PullRefreshLayout.PULL_STATE_SHOW_BEHIND) != 0 && (pullState & PullRefreshLayout.PULL_STATE_SHOW_BEHIND) == 0) {
                    behindListener.onHide();
                }
            }
        }
        // The layout's own scrollbar is shown only while pulled down.
        setVerticalScrollBarEnabled(y < 0);
        // On the first negative y, the target's scrollbar setting is saved and the bar is hidden;
        // if both targets are set, the adapter view takes the single saved slot.
        if (y < 0 && scrollbarDisabledView == null) {
            //disable scrollbar
            if (targetView != null) {
                scrollbarDisabledView = targetView;
                savedScrollbarEnabled = targetView.isVerticalScrollBarEnabled();
                targetView.setVerticalScrollBarEnabled(false);
            }
            if (targetAdapterView != null) {
                scrollbarDisabledView = targetAdapterView;
                savedScrollbarEnabled = targetAdapterView.isVerticalScrollBarEnabled();
                targetAdapterView.setVerticalScrollBarEnabled(false);
            }
        }
        // Back at rest, the saved setting is put back and the slot is emptied, so the next pull
        // saves it again.
        if (y >= 0 && scrollbarDisabledView != null) {
            // restore scrollbar
            scrollbarDisabledView.setVerticalScrollBarEnabled(savedScrollbarEnabled);
            scrollbarDisabledView = null;
            setVerticalScrollBarEnabled(false);
        }
        super.scrollTo(x, y);
    }

    /**
     * clear the scroll target views stored in this class.
     */
    public void clearScrollTargets() {
        targetView = null;
        targetAdapterView = null;
    }

    @Override
    public void computeScroll() {
        // Each animation frame goes through scrollTo, so the clamping and state callbacks apply to
        // animated scrolls as well.
        if (scroller.computeScrollOffset()) {
            int oldY = getScrollY();
            int y = scroller.getCurrY();
            int currY = scroller.getCurrY();

            scrollTo(0, y);
            if (oldY != y) {
                onScrollChanged(0, y, 0, oldY);
                // When a frame crosses from zero or above to negative, the glow absorbs the
                // scroller's current velocity.
                if (currY < 0 && oldY >= 0 && edgeEffect != null) {
                    edgeEffect.onAbsorb((int) scroller.getCurrVelocity());
                }
            }
            if (y > 0) {
                scroller.abortAnimation();
            }
            // Keeps frames coming so computeScroll is called again until the scroller finishes.
            postInvalidate();
        }
    }

    /**
     * Sets whether pull stop is allowed.
     *
     * @param enabled true to allow it, false to prevent it
     */
    public void setEnableStopInActionView(boolean enabled) {
        enableStopInActionView = enabled;
    }

    public void setOnActionPullListener(OnBehindViewPullListener listener) {
        actionListener = listener;
    }

    public void setOnToolPullListener(OnBehindViewPullListener listener) {
        this.toolListener = listener;
    }

    public void setOnPullStateChangeListener(PullStateListener listeenr) {
        this.pullStateListener = listeenr;
    }

    private boolean savedScrollbarEnabled;// the scrollbar of target view is closed during scrolling, this is used to save its
    // original state
    private View scrollbarDisabledView;// the view whose scrollbar is disabled during scrolling

    /**
     * check if the target pull view is at the top of its contents
     *
     * @return true means its very top, otherwise, false
     */
    private boolean isTargetAtTop() {
        boolean atTop = true;
        //check if the target view at the top of contents
        if (targetView != null) {
            atTop = !(targetView.getScrollY() > 0);//positive scroll y for a view means it goes downwards
        } else if (targetAdapterView != null) {
            // check if the first item is showing and if it is
            // at the top
            atTop = isAdapterAtTop(targetAdapterView);
        }
        return atTop;
    }

    /**
     * True only when position 0 is visible and its first child starts at or below the top; an
     * adapter view with no children gives false.
     */
    private boolean isAdapterAtTop(AdapterView<?> targetAdapterView) {
        boolean atTop = false;
        if (targetAdapterView.getFirstVisiblePosition() == 0) {
            // then check if the top of the first visible item is
            // lower than
            // than our current top
            View view = targetAdapterView.getChildAt(0);
            atTop = view != null && view.getTop() >= 0;
        }
        return atTop;
    }

    public interface PullStateListener {
        public void onPullStart();

        public void onPullEnd();
    }

    @Override
    protected int computeVerticalScrollRange() {
        int range = getHeight();
        if (targetView != null) {
            range = Math.max(range, targetView.getHeight());
        }
        if (targetAdapterView != null) {
            range = Math.max(range, Math.max(1, targetAdapterView.getCount() - targetAdapterView.getChildCount())
                    * getHeight());
        }
        int scrollY = getScrollY();
        if (scrollY < 0) {
            range -= (getHeight() * scrollY) * 0.1;
        }
        return range;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        // Never negative, so the scrollbar thumb stays at the top while pulled.
        return Math.max(0, super.computeVerticalScrollOffset());
    }

    private float maxFlingVelocity;
    private float minFlingVelocity;
    private EdgeEffect edgeEffect;

    private int getBehindViewHeight() {
        return baseBehindHeight + toolViewHeight;
    }

    public void openBehindView() {
        // Opens only from rest; from any other position the call does nothing.
        if (getScrollY() == 0) {
            if (!isTargetAtTop() && targetView != null && targetView instanceof ScrollView) {
                // any direction other than FOCUS_DOWN scrolls to the top
                ((ScrollView) targetView).fullScroll(2);
            }
            // Animates up to the deepest pull, minus baseBehindHeight plus toolViewHeight.
            animateScrollBy(-getBehindViewHeight());
        }
    }

    public void closeBehindView() {
        // Closes only when exactly fully open; mid-animation or partial positions are ignored.
        if (getScrollY() == -getBehindViewHeight()) {
            animateScrollBy(getBehindViewHeight());
        }
    }

    /**
     * Closes at once, from any position, with no animation.
     */
    public void resetBehindView() {
        // Stopping the scroller first keeps computeScroll from moving the layout again after the
        // jump to 0.
        scroller.forceFinished(true);
        scrollTo(0, 0);
    }

    public void animateScrollBy(int value) {
        // Runs for 1000 ms from the current position; invalidate triggers computeScroll, and
        // scrollTo clamps any overshoot.
        scroller.startScroll(0, getScrollY(), 0, value, 1000);
        invalidate();
    }

    public boolean isBehindViewOpen() {
        // The non-zero check keeps a behind height of 0 from counting as open at rest.
        return getScrollY() != 0 && getScrollY() == -getBehindViewHeight();
    }

    public void setPullEnable(boolean pullEnable) {
        this.pullEnable = pullEnable;
    }

    public void setBehindViewHeight(int behindViewHeight) {
        this.baseBehindHeight = behindViewHeight;
    }

    /**
     * Receives each requested y after it has been clamped to at most 0.
     */
    public interface OnScrollListener {
        public void onScrolled(int scrollY);
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * activated when the action view, list view and tool view shown.
     */
    public static final int PULL_STATE_SHOW_ACTION = 0x2,
            PULL_STATE_SHOW_LIST = 0x4,
            PULL_STATE_SHOW_TOOL = 0x1,
            PULL_STATE_SHOW_BEHIND = 0x8
    ;

    /**
     * onShow and onHide are called from scrollTo on transitions of the action, tool or behind
     * flag.
     */
    public interface OnBehindViewPullListener {
        public void onShow();

        public void onHide();
    }

    /**
     * set the listener notified when the behind view is shown or hidden
     */
    public void setBehindViewPullListener(OnBehindViewPullListener behindViewListener) {
        this.behindListener = behindViewListener;
    }

}
