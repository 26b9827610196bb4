/*
 * Pager adapter base that keeps the standard page width and adds getPageWidthAt, which just
 * returns getPageWidth for the given position.
 */
package com.zenranix.jiakao.android.ui.common.vertical_pager;

import android.support.v4.view.PagerAdapter;

public abstract class VerticalPagerAdapter extends PagerAdapter {
    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

    public float getPageWidthAt(int position) {
        return getPageWidth(position);
    }
}
