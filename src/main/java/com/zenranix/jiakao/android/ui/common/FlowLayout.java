/*
 * Arranges children in wrapping rows using two passes. onMeasure measures each visible child with
 * its margins and replays the wrapping to find the total width and height; onLayout replays the
 * same wrapping to place each child. Both passes skip GONE children, break a line only when it
 * already holds a child, put lineSpacing between lines and columnSpacing between neighbours. A
 * change to one wrapping rule must therefore be made in both passes. The layout-params overrides
 * make every child carry MarginLayoutParams, which both passes cast to.
 */
package com.zenranix.jiakao.android.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps to a new line when the next one does not fit.
 * Child margins are honoured; columnSpacing goes between children of a line, lineSpacing between
 * lines.
 */
public class FlowLayout extends ViewGroup {
    private int lineSpacing;
    private int columnSpacing;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
        requestLayout();
    }

    public void setColumnSpacing(int columnSpacing) {
        this.columnSpacing = columnSpacing;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit everything stays on one line; otherwise the limit is the content
        // width inside the padding.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int height = 0;
        // firstLine keeps lineSpacing off the first line, so the spacing goes only between lines.
        boolean firstLine = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Passing 0 as the used width lets each child ask for the full width.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // A child wider than maxWidth is still placed when the line is empty, since lineWidth
            // is 0. Example: maxWidth 300, columnSpacing 10 and widths 120, 120, 80: the line
            // reaches 120, then 250, then 250 + 10 + 80 = 340 > 300, so the 80 starts a second
            // line.
            if (lineWidth > 0 && lineWidth + columnSpacing + w > maxWidth) {
                height += lineHeight + (firstLine ? 0 : lineSpacing);
                firstLine = false;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? columnSpacing : 0) + w;
            lineHeight = Math.max(lineHeight, h);
            // usedWidth tracks the widest line, so wrap_content fits the content rather than the
            // available width.
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        // Closes the last line; with no visible child, height stays 0 apart from padding.
        if (lineWidth > 0) {
            height += lineHeight + (firstLine ? 0 : lineSpacing);
        }
        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        // resolveSize takes the exact size under EXACTLY and caps the content size under AT_MOST.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right limit in the view's own coordinates, since children are laid out relative to this
        // view.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // x already includes the previous child's trailing columnSpacing, which matches
            // onMeasure's lineWidth + columnSpacing test; the first child of a line never wraps.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + lineSpacing;
                lineHeight = 0;
            }
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            // Children are placed at their measured size, offset by their left and top margins.
            x += w + columnSpacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other params makes addView convert them through generateLayoutParams, so the
        // casts in onMeasure and onLayout hold.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Existing margins are copied; plain params keep only width and height, with zero margins.
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }
}
