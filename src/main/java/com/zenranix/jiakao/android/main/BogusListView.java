/*
 * Stacks every adapter view vertically with no recycling, each followed by a one-pixel, full-width
 * spacer. Every item is tagged with its position, and a tap goes to the stored
 * OnItemClickListener.
 */
package com.zenranix.jiakao.android.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class BogusListView extends LinearLayout implements View.OnClickListener {
    private AdapterView.OnItemClickListener itemClickListener;

    public BogusListView(Context context) {
        super(context);
    }

    public BogusListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BogusListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(BaseAdapter adapter) {
        removeAllViews();
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                1);
        // getCount is read on each pass, and a spacer follows every item, the last one included.
        for (int i = 0; i < adapter.getCount(); i++) {
            View itemView = adapter.getView(i, null, null);
            addView(itemView);
            addView(new View(getContext()), layoutParams);
            itemView.setOnClickListener(this);
            itemView.setTag(i);
        }
    }

    @Override
    public void onClick(View view) {
        // The listener receives null as the parent and this view's id, and it must be set before
        // any item is tapped.
        int position = (int) view.getTag();
        itemClickListener.onItemClick(null, view, position, getId());
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
