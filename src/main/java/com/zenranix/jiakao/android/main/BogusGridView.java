/*
 * Lays out an adapter's views as a fixed grid of plain LinearLayouts with no view recycling.
 * setAdapter builds every row up front, sizes each cell to the screen width divided by numColumns
 * and tags each cell with its adapter position. A tap on a cell is passed to the stored
 * OnItemClickListener with that position.
 */
package com.zenranix.jiakao.android.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cn.mucang.android.core.utils.DisplayUtils;

public class BogusGridView extends LinearLayout implements View.OnClickListener {
    /**
     * Must be above zero when setAdapter runs, because it divides by this value. A change takes
     * effect only on the next setAdapter call.
     */
    private int numColumns = 2;
    private AdapterView.OnItemClickListener itemClickListener;

    public BogusGridView(Context context) {
        super(context);
    }

    public BogusGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BogusGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    public void setAdapter(BaseAdapter adapter) {
        removeAllViews();
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        int dataCount = adapter.getCount();
        // Rounds the row count up: 5 items in 2 columns give 3 rows, and 0 items give no rows.
        int rowCount = dataCount % numColumns == 0 ? dataCount / numColumns : dataCount / numColumns + 1;
        LinearLayout[] rowLayouts = new LinearLayout[rowCount];
        for (int i = 0; i < rowLayouts.length; i++) {
            rowLayouts[i] = new LinearLayout(getContext());
            rowLayouts[i].setLayoutParams(layoutParams);
            rowLayouts[i].setOrientation(HORIZONTAL);
            addView(rowLayouts[i], layoutParams);
        }

        // Cell width comes from the whole display, not from this view's own width.
        int itemWidth = DisplayUtils.getCurrentDisplayMetrics().widthPixels / numColumns;
        layoutParams = new LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < dataCount; i++) {
            View itemView = adapter.getView(i, null, null);
            // Cells fill down the rows first: with 5 items and 3 rows, items 0, 1 and 2 go to rows
            // 0, 1 and 2, then items 3 and 4 join rows 0 and 1.
            rowLayouts[i % rowCount].addView(itemView, layoutParams);
            itemView.setOnClickListener(this);
            itemView.setTag(i);
        }
    }

    @Override
    public void onClick(View view) {
        // The position comes from the tag set in setAdapter. A listener must be set before any
        // tap; it receives null as the parent and this view's id.
        int position = (int) view.getTag();
        itemClickListener.onItemClick(null, view, position, getId());
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
