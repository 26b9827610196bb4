/*
 * Draws a strip of equal-width text tabs with a sliding underline, kept in step with a
 * support-library ViewPager. Tab names come from setTitles or, failing that, from the pager
 * adapter's page titles, and buildTabs rebuilds every tab whenever either source is set. The
 * pager's scroll callbacks feed currentItem and scrollOffset, which dispatchDraw turns into the
 * underline's position. Page selection goes through select, which recolours the tabs and resets
 * the offset. Tab clicks go through setCurrentItem, so with a pager attached the pager makes the
 * change and the tabs follow its selection callback.
 */
package com.zenranix.jiakao.android.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tab titles for a ViewPager, with an underline that follows the pager while it scrolls.
 * Made for the blue title bar: white titles, the current one opaque. Without setTitles the titles
 * come from the pager adapter's getPageTitle.
 */
public class AnimationTitleIndicator extends LinearLayout {
    private static final int COLOR_SELECTED = 0xFFFFFFFF;
    /**
     * Selected tabs are opaque white; the other tabs use the same white with alpha 0x99.
     */
    private static final int COLOR_NORMAL = 0x99FFFFFF;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Underline thickness in pixels: 3dp converted once with the display density, e.g. 3 px at a
     * density of 1 and 9 px at a density of 3.
     */
    private final int lineHeight;
    private String[] titles;
    private ViewPager viewPager;
    /**
     * Page the underline starts from, paired with scrollOffset, the fraction from 0 up to but not
     * including 1 toward the next page. onPageScrolled updates both on every scroll frame, and
     * select resets the offset to 0.
     */
    private int currentItem;
    private float scrollOffset;

    public AnimationTitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Clears the ViewGroup default of not drawing itself, since this view paints the underline
        // over its children.
        setWillNotDraw(false);
        linePaint.setColor(COLOR_SELECTED);
        lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
    }

    /**
     * Explicit titles take precedence over the adapter's page titles, and the tabs are rebuilt at
     * once, with or without a pager.
     */
    public void setTitles(String[] titles) {
        this.titles = titles;
        buildTabs();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Starts from the pager's current page, so the buildTabs call below highlights the
        // matching tab.
        currentItem = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag, position is the page at or above the visible area, so currentItem
                // can briefly differ from the selected page; only the underline reads it here, and
                // the colours change in onPageSelected.
                currentItem = position;
                scrollOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // The pager's adapter must already be set at this point; without it, and without
        // setTitles, no tabs are built.
        buildTabs();
    }

    /**
     * With a pager attached, the tab colours change only through the pager's onPageSelected
     * callback, not directly.
     */
    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        } else {
            select(item);
        }
    }

    private void buildTabs() {
        removeAllViews();
        String[] names = titles;
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        // Titles are read from the adapter once per build, and a null title becomes an empty tab.
        if (names == null && adapter != null) {
            names = new String[adapter.getCount()];
            for (int i = 0; i < names.length; i++) {
                CharSequence title = adapter.getPageTitle(i);
                names[i] = title == null ? "" : title.toString();
            }
        }
        // With neither titles nor an adapter, the strip stays empty and dispatchDraw draws no
        // line.
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(names[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(index);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip's width.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Reapplies the colours to the newly created children.
        select(currentItem);
    }

    private void select(int item) {
        currentItem = item;
        scrollOffset = 0;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == item ? COLOR_SELECTED : COLOR_NORMAL);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        // The line covers the middle half of the tab and slides with the pager offset.
        float tabWidth = (float) getWidth() / count;
        // Example: width 600 with 3 tabs gives tabWidth 200; on page 1 with offset 0.5, left = 1.5
        // * 200 + 50 = 350 and the line runs to 450.
        float left = (currentItem + scrollOffset) * tabWidth + tabWidth / 4;
        canvas.drawRect(left, getHeight() - lineHeight, left + tabWidth / 2, getHeight(), linePaint);
    }
}
