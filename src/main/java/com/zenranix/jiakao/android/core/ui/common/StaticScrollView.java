/*
 * A ScrollView that reports each scroll change to one optional listener and never scrolls by
 * itself to bring a child rectangle, such as a newly focused child, into view.
 */
package com.zenranix.jiakao.android.core.ui.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class StaticScrollView extends ScrollView {
    private OnScrollChangedListener listener;

    public StaticScrollView(Context context) {
        super(context);
    }

    public StaticScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StaticScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The listener gets the same new and old offsets after the superclass has handled the
        // change.
        if (listener != null) {
            listener.onScrollChanged2(l, t, oldl, oldt);
        }
    }

    /**
     * ScrollView scrolls by this delta when a child asks for a rectangle on screen; returning 0
     * keeps the position unchanged.
     */
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        return 0;
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        this.listener = onScrollChangedListener;
    }

    public static interface OnScrollChangedListener {
        public void onScrollChanged2(int l, int t, int oldl, int oldt);
    }
}
