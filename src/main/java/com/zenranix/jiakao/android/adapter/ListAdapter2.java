/*
 * Binds any list type through a single row layout: each new row is inflated from layoutResId,
 * recycled rows are reused, and binding is left to the ItemRenderer with the item and its
 * position. A null list counts as zero rows.
 */
package com.zenranix.jiakao.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter that inflates one row layout and lets an ItemRenderer bind each row.
 */
public class ListAdapter2<T> extends BaseAdapter {

    /**
     * Binds one data item to an inflated (or recycled) row.
     */
    public interface ItemRenderer<T> {
        void bindView(View itemView, T data, int position);
    }

    private final List<T> dataList;
    private final ItemRenderer<T> renderer;
    private final int layoutResId;

    public ListAdapter2(List<T> dataList, ItemRenderer<T> renderer, int layoutResId) {
        this.dataList = dataList;
        this.renderer = renderer;
        this.layoutResId = layoutResId;
    }

    @Override
    public int getCount() {
        // With a null list the adapter shows nothing, and getItem is then never asked for.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with attachToRoot false applies the row's layout params without
            // adding it to the parent; the list adds it itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        }
        renderer.bindView(convertView, getItem(position), position);
        return convertView;
    }
}
