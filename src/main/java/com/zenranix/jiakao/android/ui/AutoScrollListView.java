/*
 * ListView that scrolls itself forward by about one row every two seconds once start() is called.
 * A background thread sleeps and then posts the view itself as a Runnable, so each scroll step in
 * run() executes on the UI thread. When the last item is visible, the list either scrolls back to
 * the top or, if a reach-last listener is set, pauses until onDataSetChanged is called; the lock
 * object and the waitingForData flag coordinate that pause between the two threads. Detaching from
 * the window stops the thread, and onMeasure can cap the height at a given number of rows.
 */
package com.zenranix.jiakao.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.mucang.android.core.utils.LogUtils;

/**
 * Listview自动滚动，滚动一个item的高度。
 */
public class AutoScrollListView extends ListView implements Runnable {

    public interface OnReachLastItemListener {
        public void onReachLastItem();
    }

    /**
     * Monitor for the pause: the scroll thread waits on it, and onDataSetChanged and
     * onDetachedFromWindow notify it.
     */
    private final Object lock = new Object();
    private Thread scrollThread;
    private boolean running;
    private OnReachLastItemListener scrollToLastItemListener;
    private boolean waitingForData;
    private boolean nestInScrollView;
    /**
     * Number of rows the measured height is cut to; 0 or less leaves the height from
     * super.onMeasure unchanged.
     */
    private int showItemLimit;
    /**
     * Height cap used as an AT_MOST spec when the list is nested in a scroll view.
     */
    private int firstMeasureMinHeight;

    private boolean itemClickable = true;


    public AutoScrollListView(Context context) {
        super(context);
    }

    public AutoScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void start() {
        // Since scrollThread is never reset to null, a second start() call creates no new thread,
        // and start() does nothing after the view has been detached.
        if (scrollThread == null) {
            running = true;
            startScrollThread();
        }
    }

    public void onDataSetChanged(boolean scrollToTheHeader) {
        // Does nothing before start(); with scrollToTheHeader set, the list jumps to row 0 before
        // the waiting thread is woken.
        if (scrollThread != null) {
            if (scrollToTheHeader) {
                setSelection(0);
            }
            synchronized (lock) {
                waitingForData = false;
                lock.notifyAll();
            }
        }
    }

    public void setOnScrollToTheLastItemListener(
            OnReachLastItemListener listener) {
        this.scrollToLastItemListener = listener;
    }

    public void setNestInScrollView(boolean nestInScrollView) {
        this.nestInScrollView = nestInScrollView;
    }

    public void setShowItemLimit(int showItemLimit) {
        this.showItemLimit = showItemLimit;
    }

    public void setFirstMeasureMinHeight(int firstMeasureMinHeight) {
        this.firstMeasureMinHeight = firstMeasureMinHeight;
    }

    public void setItemClickable(boolean itemClickable) {
        this.itemClickable = itemClickable;
    }

    private void startScrollThread() {
        scrollThread = new Thread() {
            public void run() {
                // There is a two-second delay before the first step, each later step comes two
                // seconds after the previous post, and resuming after a pause adds another two
                // seconds.
                sleepQuietly(2000);
                while (running) {
                    if (waitingForData) {
                        LogUtils.i("gaoyang", "waitForDataSetChanged");
                        synchronized (lock) {
                            // The flags are rechecked under the lock, and running is part of the
                            // condition, so a detach can end the wait.
                            while (waitingForData && running) {
                                try {
                                    // An interrupt lands in the catch, and the loop rechecks the
                                    // flags, so an interrupt alone does not end the wait while
                                    // both flags stay true.
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            LogUtils.i("gaoyang", "awake");
                            sleepQuietly(2000);
                        }
                    }
                    // Posting this view runs the scroll step on the UI thread, where ListView
                    // scroll calls belong.
                    post(AutoScrollListView.this);
                    sleepQuietly(2000);
                }
                LogUtils.i("gaoyang", "release");
            }
        };
        scrollThread.start();
    }

    private void sleepQuietly(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Compares the last visible position with the final adapter index; for example, with 10
        // items and last visible position 9, the end is on screen.
        if (getLastVisiblePosition() == getAdapter().getCount() - 1) {
            if (scrollToLastItemListener != null) {
                // The flag is set before the interrupt, so the thread, woken early from its sleep,
                // sees it and waits instead of posting another step.
                waitingForData = true;
                scrollThread.interrupt();
                scrollToLastItemListener.onReachLastItem();
            } else {
                // With no listener, the list scrolls back to the top over one second and cycling
                // continues.
                smoothScrollToPositionFromTop(0, 0, 1000);
            }
        } else {
            // Scrolls by the visible part of the first child; for example, a 100px row already
            // scrolled up by 30 has bottom 70, so the list scrolls 70 plus the divider. If the
            // first child's bottom is 0 or less, the second child's bottom is used instead.
            int height = getChildAt(0).getBottom();
            if (height <= 0 && getChildAt(1) != null) {
                height = getChildAt(1).getBottom();
            }
            smoothScrollBy(height + getDividerHeight(), 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtils.i("gaoyang", "onDetachedFromWindow");
        if (scrollThread != null) {
            // Clearing running and notifying the lock ends a pause, and the interrupt cuts a sleep
            // short, so the loop exits on its next check.
            running = false;
            if (waitingForData) {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
            scrollThread.interrupt();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // When items are not clickable, every touch is consumed here and intercepted from the
        // children, so neither finger scrolling nor item clicks happen.
        if (!itemClickable) {
            return true;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!itemClickable) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getAdapter() != null && nestInScrollView) {
            // Replaces the parent's spec with an AT_MOST cap so the list does not take unbounded
            // height inside a scroll view.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(firstMeasureMinHeight, View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // After measuring, the height becomes the sum of the first showItemLimit children plus one
        // divider each; for example, a limit of 3 with rows of 50, 60 and 50 and a divider of 2
        // gives 166. Only children already present are counted, so fewer children give a smaller
        // height.
        if (showItemLimit > 0 && getChildCount() > 0) {
            int height = 0;
            int limit = Math.min(showItemLimit, getChildCount());
            for (int i = 0; i < limit; i++) {
                height += getChildAt(i).getMeasuredHeight() + getDividerHeight();
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }
}
