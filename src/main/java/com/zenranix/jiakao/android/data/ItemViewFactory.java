/*
 * Contract for creating, recycling and classifying list item views, keyed by an int type.
 */
package com.zenranix.jiakao.android.data;

import android.content.Context;
import android.view.View;

public interface ItemViewFactory {

    public View createItemView(Context context, int type, View view);
    public void recycleItemView(View view);
    public boolean isItemEnabled(int type);
    public int getItemType(int type);
}
