/*
 * Draws the rows of a generic list entirely in code: each row is a RowHolder whose root view
 * carries the holder as its tag. getView reuses a recycled view only when its tag is a RowHolder,
 * then fills the index, the title and subtitle, and the right-hand text. The right-hand text is
 * the pass or fail state when showPassState is set, and otherwise the duration or extra text.
 * ListItem is the shared row model, with extras for data the row doesn't display; QiangHuaNodeData
 * is a plain pair of values.
 */
package com.zenranix.jiakao.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The generic list row of the CommonList pages: an optional index, the title with its subtitle
 * below, and on the right the pass state or the extra text.
 */
public class CommonListAdapter extends BaseAdapter {

    /**
     * The app-wide list-row model. extras carries what a click needs (chapter, ids, path, ...).
     */
    public static class ListItem {
        public String title;
        public String subTitle;
        /**
         * Shown as the index only when indexText is empty; the row's 1-based position is used when
         * both are empty.
         */
        public String number;
        public String indexText;
        public String extra;
        /**
         * When not null, this takes the right-hand slot in preference to extra.
         */
        public String duration;
        public String type;
        /**
         * Read only when showPassState is true.
         */
        public boolean passed;
        public boolean showPassState;
        /**
         * Every new item starts with its own empty map, so it isn't null unless it is reassigned.
         */
        public Map<String, Object> extras = new HashMap<>();
    }

    /**
     * One special-practice entry: its label and the tag whose questions it practises.
     */
    public static class QiangHuaNodeData {
        public String label;
        public int tagId;
    }

    private final Context context;
    private final List<ListItem> dataList;
    private boolean showIndex;

    public CommonListAdapter(Context context, List<ListItem> dataList) {
        this.context = context;
        // A null list becomes an empty one so getCount returns 0; a list that isn't null is kept
        // by reference.
        this.dataList = dataList == null ? new ArrayList<ListItem>() : dataList;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Applies to all rows; the caller has to notify the adapter to redraw.
     */
    public void setShowIndex(boolean showIndex) {
        this.showIndex = showIndex;
    }

    public ListItem getDataItem(int position) {
        return dataList.get(position);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return getDataItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        // The tag check keeps a recycled view that didn't come from RowHolder from being cast.
        if (convertView == null || !(convertView.getTag() instanceof RowHolder)) {
            holder = new RowHolder(context);
            convertView = holder.root;
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        ListItem item = getDataItem(position);
        // indexText "A" shows "A"; an empty indexText with number "5" shows "5"; if both are
        // empty, position 2 shows "3".
        String index = !TextUtils.isEmpty(item.indexText) ? item.indexText
                : !TextUtils.isEmpty(item.number) ? item.number : String.valueOf(position + 1);
        holder.index.setText(index);
        // The text is set even when the index is hidden, so switching showIndex later needs no
        // rebind of the text.
        holder.index.setVisibility(showIndex ? View.VISIBLE : View.GONE);
        holder.title.setText(item.title);
        holder.subTitle.setText(item.subTitle);
        // A null or empty subtitle takes no space, leaving only the title in the text column.
        holder.subTitle.setVisibility(TextUtils.isEmpty(item.subTitle) ? View.GONE : View.VISIBLE);
        if (item.showPassState) {
            holder.right.setText(item.passed ? "及格" : "不及格");
            holder.right.setTextColor(item.passed ? 0xFF18B4ED : 0xFFF25E5E);
        } else {
            // Only a null duration falls back to extra; an empty duration still takes the slot.
            holder.right.setText(item.duration != null ? item.duration : item.extra);
            holder.right.setTextColor(Color.GRAY);
        }
        return convertView;
    }

    private static class RowHolder {
        final LinearLayout root;
        final TextView index;
        final TextView title;
        final TextView subTitle;
        final TextView right;

        RowHolder(Context context) {
            // 12dp converted to pixels for the current screen density; it pads all four sides of
            // the row and sets the gap after the index.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            root = new LinearLayout(context);
            root.setGravity(Gravity.CENTER_VERTICAL);
            root.setPadding(padding, padding, padding, padding);
            index = newText(context, 16, 0xFF18B4ED);
            index.setPadding(0, 0, padding, 0);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            title = newText(context, 16, 0xFF333333);
            subTitle = newText(context, 13, Color.GRAY);
            texts.addView(title);
            texts.addView(subTitle);
            right = newText(context, 13, Color.GRAY);
            root.addView(index);
            // Width 0 with weight 1 lets the text column take the leftover width, which pushes the
            // right-hand text to the row's end.
            root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(right);
            // getView reads this tag back to reuse the holder.
            root.setTag(this);
        }

        private static TextView newText(Context context, int sp, int color) {
            TextView view = new TextView(context);
            // Sizes are given in sp, so they follow the user's font scale.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            view.setTextColor(color);
            return view;
        }
    }
}
