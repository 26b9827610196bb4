/*
 * Adapter for a pinned-header ListView that shows a flat list of school rows broken into letter
 * sections, where each item is either a section header or a school entry. getView draws both kinds
 * of row, and getSectionHeaderView draws the pinned header for whichever section the list asks
 * for. Both paths go through getSectionView, which finds the header text by section index. A
 * header's sortIndex is its section number, and each school row carries the sortIndex of the
 * header above it. Titles are cached by section index until setItems replaces the list.
 */
package com.zenranix.jiakao.android.core.adapter;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.wuhan.widget.PinnedHeaderListView;

import com.zenranix.jiakao.android.core.R;
import com.zenranix.jiakao.android.core.data.SchoolListItem;

import java.util.List;

public class SchoolListAdapter extends BaseAdapter implements PinnedHeaderListView.SectionedHeaderAdapter {
    private List<SchoolListItem> items;
    /**
     * Caches section index to header title; it is filled lazily by getSectionTitle and must be
     * cleared whenever the items change.
     */
    private SparseArray<String> sectionTitles;
    /**
     * Row to draw with the highlight background; it starts at 0 until set.
     */
    private int selectedPosition;

    public SchoolListAdapter(List<SchoolListItem> items) {
        this.items = items;
        this.sectionTitles = new SparseArray();
    }

    public void setSelectedPosition(int selectedPosition) {
        // The whole list is redrawn so the old highlighted row loses its background.
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void setItems(List<SchoolListItem> items) {
        this.items = items;
        // Cached titles belong to the old list's section numbering, so they are dropped before the
        // next lookup.
        this.sectionTitles.clear();
        notifyDataSetChanged();
    }

    public boolean isSectionHeader(int position) {
        // Type 0 marks a header row here.
        return ((SchoolListItem) this.items.get(position)).getType() == 0;
    }

    public int getSectionForPosition(int position) {
        return ((SchoolListItem) this.items.get(position)).getSortIndex();
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public int getViewTypeCount() {
        // Matches the two item types, which Android requires to fall in the range 0 to 1 because
        // getItemViewType returns getType directly.
        return 2;
    }

    public int getItemViewType(int position) {
        return ((SchoolListItem) this.items.get(position)).getType();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        SchoolListItem item = (SchoolListItem) this.items.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (item.getType() == SchoolListItem.TYPE_HEADER) {
                convertView = getSectionView(getSectionForPosition(position), null, parent);
                // MATCH_PARENT width and WRAP_CONTENT height; AbsListView params are set because
                // the row view goes straight into the list.
                convertView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
                viewHolder.textView = (TextView) convertView;
            } else {
                convertView = View.inflate(parent.getContext(), R.layout.jiakao__jiaxiao_section_list_item, null);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.school_text);
                viewHolder.dividerView = convertView.findViewById(R.id.split_line);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (item.getType() == SchoolListItem.TYPE_HEADER) {
            viewHolder.textView.setText(item.getHeader().getTitle());
        } else {
            viewHolder.textView.setText(item.getSchoolData().schoolName);
            // The second test can never be true once position is not the last row, so the divider
            // shows only when this row is not last and the next row is not a header; for example,
            // the row before header B gets no divider.
            if (position != getCount() - 1 && (position >= getCount() - 1 || ((SchoolListItem) this.items.get(position + 1)).getType() != SchoolListItem.TYPE_HEADER)) {
                viewHolder.dividerView.setVisibility(0);
            } else {
                viewHolder.dividerView.setVisibility(8);
            }
            // Only the final row gets the leading add icon; every other row clears it, because
            // recycled views may still carry the icon.
            if (position == getCount() - 1) {
                viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.jiakao__xzjx_add, 0, 0, 0);
            } else {
                viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (position == this.selectedPosition) {
                convertView.setBackgroundColor(-855310);
            } else {
                convertView.setBackgroundResource(R.drawable.jiakao__jiaxiao_item_bg);
            }
        }
        return convertView;
    }

    public View getSectionHeaderView(int sectionIndex, View convertView, ViewGroup parent) {
        return getSectionView(sectionIndex, convertView, parent);
    }

    /**
     * The inflated layout's root must itself be a TextView, because it is cast to one.
     */
    public TextView getSectionView(int sectionIndex, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.jiakao__school_list_section, null);
            convertView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        }
        ((TextView) convertView).setText(getSectionTitle(sectionIndex));
        return (TextView) convertView;
    }

    // 分组标题按分组序号缓存，未缓存时从列表中查找
    private String getSectionTitle(int sectionIndex) {
        String sectionTitle = (String) this.sectionTitles.get(sectionIndex);
        if (MiscUtils.isEmpty(sectionTitle)) {
            Log.e("sectionLog", "nono----" + sectionIndex);
            // The scan does not stop early, so if two headers share an index the later title wins;
            // if none matches, null is returned and nothing is cached.
            for (SchoolListItem item : this.items) {
                if (item.getType() == SchoolListItem.TYPE_HEADER && item.getSortIndex() == sectionIndex) {
                    sectionTitle = item.getHeader().getTitle();
                    this.sectionTitles.put(sectionIndex, sectionTitle);
                }
            }
        }
        return sectionTitle;
    }

    public int getSectionHeaderViewType(int section) {
        // All pinned headers share one view type, so any header view can be recycled for any
        // section.
        return 0;
    }

    private static class ViewHolder {
        /**
         * Stays null for header rows, which have no divider.
         */
        View dividerView;
        TextView textView;
    }
}
