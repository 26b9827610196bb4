/*
 * Fills subject entry rows from CommonListAdapter.ListItem data: it inflates item_list_subject
 * through the context from AppRuntime, or reuses the recycled view. It then sets the title, the
 * subtitle and the extra tag, and hides the tag when its text is empty.
 */
package com.zenranix.jiakao.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;

import com.zenranix.jiakao.android.R;

import java.util.List;

/**
 * Entry rows of the subject 2/3 pages: title, subtitle and the optional tag (ListItem.extra).
 */
public class SubjectListAdapter extends BaseAdapter {

    /**
     * Held by reference; the count follows the caller's list.
     */
    private List<CommonListAdapter.ListItem> dataList;

    public SubjectListAdapter(List<CommonListAdapter.ListItem> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public CommonListAdapter.ListItem getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With a null root, the layout_ attributes on the layout's root are not applied, and the
        // list gives the row its default params instead.
        View view = convertView != null ? convertView
                : View.inflate(AppRuntime.getContext(), R.layout.item_list_subject, null);
        CommonListAdapter.ListItem item = getItem(position);
        ((TextView) view.findViewById(R.id.subject_item_title)).setText(item.title);
        ((TextView) view.findViewById(R.id.subject_item_subtitle)).setText(item.subTitle);
        TextView extraView = (TextView) view.findViewById(R.id.subject_item_extra);
        extraView.setText(item.extra);
        // A null or empty extra hides the tag and frees its space; any other text shows it.
        extraView.setVisibility(item.extra == null || item.extra.length() == 0 ? View.GONE : View.VISIBLE);
        return view;
    }
}
