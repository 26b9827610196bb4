package com.zenranix.jiakao.android.adapter;

import android.content.Context;

import java.util.List;

/**
 * The numbered rows of the practical driving tips list.
 */
public class SkillTipsAdapter extends CommonListAdapter {

    public SkillTipsAdapter(Context context, List<ListItem> dataList) {
        super(context, dataList);
    }

    /**
     * Same as getDataItem; a public accessor for the tips list.
     */
    public ListItem getListItem(int position) {
        return getDataItem(position);
    }
}
