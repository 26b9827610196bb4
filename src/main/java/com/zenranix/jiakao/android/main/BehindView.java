/*
 * Hosts one child, the one with id only_child, and lays it out centred on this view's top edge, so
 * the child's upper half lies above that edge. The child is bound through every add or attach path
 * and dropped on any removal or detach. onLayout records the child's negative half-height in top
 * and its full height in behindViewHeight. scrollBehind moves the content at half the pull
 * distance, reports a reveal fraction to an OnTransformerListener and fades a mask view inside the
 * child as that fraction grows.
 */
package com.zenranix.jiakao.android.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.mucang.android.core.utils.LogUtils;

import com.zenranix.jiakao.android.R;
import com.nineoldandroids.view.ViewHelper;

public class BehindView extends FrameLayout {
    private View maskView;
    private View onlyChild;

    /**
     * Negative half-height of the child, set by onLayout, e.g. -100 for a child 200 tall.
     * scrollBehind divides by it, and it stays 0 until a layout has run with the child bound.
     */
    private int top;
    /**
     * Scroll input is divided by this value, and integer division truncates toward zero.
     */
    private final int scrollDivisor = 2;
    /**
     * The child's height while it is visible, otherwise 0. It also bounds how far scrollBehind can
     * pull.
     */
    private int behindViewHeight;
    private OnTransformerListener transformerListener;
    private OnSizeChangedListener sizeChangedListener;

    public BehindView(Context context) {
        super(context);
    }

    public BehindView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BehindView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        bindOnlyChild(child);
        super.addView(child, index, params);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        bindOnlyChild(child);
        return super.addViewInLayout(child, index, params);
    }

    /**
     * Only the first child with id only_child is kept. Its mask view is looked up inside it, and
     * both onLayout and scrollBehind need that mask to exist.
     */
    private void bindOnlyChild(View child) {
        if (child != null
                && onlyChild == null
                && child.getId() == R.id.only_child) {
            onlyChild = child;
            maskView = onlyChild.findViewById(R.id.behind_view_mask);
        }
    }

    @Override
    protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        bindOnlyChild(child);
        super.attachViewToParent(child, index, params);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (onlyChild != null) {
            // Centres the child on this view's top edge. With a child 200 tall, it spans -100 to
            // 100, and the field top becomes -100.
            int onlyTop = -(onlyChild.getBottom() - onlyChild.getTop()) / 2;
            this.top = onlyTop;
            int onlyBottom = onlyTop + (onlyChild.getBottom() - onlyChild.getTop());
            onlyChild.layout(onlyChild.getLeft(), onlyTop, onlyChild.getRight(), onlyBottom);

            // A child that isn't VISIBLE counts as height 0, so the mask collapses and the size
            // listener is not called.
            behindViewHeight = onlyChild.getVisibility() == VISIBLE ? onlyBottom - onlyTop : 0;
            maskView.getLayoutParams().height = behindViewHeight;
            if (behindViewHeight != 0 && sizeChangedListener != null) {
                sizeChangedListener.onSizeChanged(behindViewHeight);
            }
        }
    }

    public void scrollBehind(int scrollY) {
        // Clamps scrollY at -behindViewHeight, then halves it. With height 200, top -100 and
        // scrollY -300: the clamp gives -200 and halving gives -100. The content moves down 100,
        // the fraction is -100/-100 = 1 and the mask alpha is 0. A scrollY of 0 gives fraction 0
        // and alpha 1, and positive values are not clamped.
        scrollY = (scrollY < (-behindViewHeight) ? -behindViewHeight : scrollY) / scrollDivisor;
        scrollTo(0, scrollY);
        if (transformerListener != null) {
            transformerListener.onTransform(scrollY * 1.0F / top);
        }
        ViewHelper.setAlpha(maskView, 1 - scrollY * 1.0F / top);
    }

    public int getBehindViewHeight() {
        // Logs the value on every call.
        LogUtils.e("Rowan","onlyChildHeight = " + behindViewHeight);
        return behindViewHeight;
    }

    @Override
    public void removeAllViews() {
        clearOnlyChild();
        super.removeAllViews();
    }

    @Override
    public void removeAllViewsInLayout() {
        clearOnlyChild();
        super.removeAllViewsInLayout();
    }

    @Override
    public void removeView(View view) {
        clearOnlyChild();
        super.removeView(view);
    }

    @Override
    protected void detachAllViewsFromParent() {
        clearOnlyChild();
        super.detachAllViewsFromParent();
    }

    @Override
    protected void detachViewFromParent(View child) {
        clearOnlyChild();
        super.detachViewFromParent(child);
    }

    /**
     * Called on every removal or detach, whichever view is removed, so onlyChild is bound again
     * only when a matching child is added or attached. maskView keeps its old reference.
     */
    private void clearOnlyChild() {
        if (onlyChild != null) {
            onlyChild = null;
        }
    }

    public void setOnTransformerListener(OnTransformerListener transformerListener) {
        this.transformerListener = transformerListener;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

    public interface OnTransformerListener {
        void onTransform(float fraction);
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int viewHeight);
    }
}
