// Stand-in for the wuhan widget library's SectionedBaseAdapter: maps sections of items to flat list rows, a header row first in each section.
package cn.mucang.android.wuhan.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Lays out each section as one header row followed by its items, recomputing positions on every
 * call; for example, sections of 2 and 1 items give getCount 5, and row 3 is section 1's header
 * because its position in the section is 3 - 3 - 1 = -1. An empty section still takes a header
 * row, and rows past the end give section -1 and a null item.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter implements PinnedHeaderListView.SectionedHeaderAdapter {

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    @Override
    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    /** Number of item view types; item types run from 0 to this minus one. */
    public int getItemViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int section, int position) {
        return 0;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            count += getCountForSection(s) + 1;
        }
        return count;
    }

    @Override
    public boolean isSectionHeader(int position) {
        return getPositionInSectionForPosition(position) == -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        int start = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            int end = start + getCountForSection(s) + 1;
            if (position < end) {
                return s;
            }
            start = end;
        }
        return -1;
    }

    /** The row's index inside its section, or -1 for a section header row. */
    public int getPositionInSectionForPosition(int position) {
        int start = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            int end = start + getCountForSection(s) + 1;
            if (position < end) {
                return position - start - 1;
            }
            start = end;
        }
        return -1;
    }

    @Override
    public Object getItem(int position) {
        int section = getSectionForPosition(position);
        int inSection = getPositionInSectionForPosition(position);
        return inSection < 0 ? null : getItem(section, inSection);
    }

    @Override
    public long getItemId(int position) {
        int section = getSectionForPosition(position);
        int inSection = getPositionInSectionForPosition(position);
        return inSection < 0 ? -1 : getItemId(section, inSection);
    }

    /** Item types first, then one type for section headers. */
    @Override
    public int getViewTypeCount() {
        return getItemViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int section = getSectionForPosition(position);
        int inSection = getPositionInSectionForPosition(position);
        return inSection < 0 ? getItemViewTypeCount() : getItemViewType(section, inSection);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        int inSection = getPositionInSectionForPosition(position);
        return inSection < 0 ? getSectionHeaderView(section, convertView, parent)
                : getItemView(section, inSection, convertView, parent);
    }
}
