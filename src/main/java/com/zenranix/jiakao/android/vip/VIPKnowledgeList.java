/*
 * Screen that lists the current subject's VIP knowledge points under group headings. onViewLoad
 * fetches the subject's items and buckets them by group name. For each group it adds a heading and
 * a KnowledgeFlowLayout of tags to the vip_knowledge_groups panel. When the subject has no items,
 * a single placeholder heading is shown instead.
 */
package com.zenranix.jiakao.android.vip;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenranix.jiakao.android.BaseActivity;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.data.KnowledgeItem;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.ui.KnowledgeFlowLayout;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * VIP knowledge points of the current subject, a heading and a tag cloud per group. A tag opens
 * its detail page, whose related questions start VIP practice (mode 11).
 */
public class VIPKnowledgeList extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.vip_knowledge_list;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View contentView) {
        super.onViewLoad(savedInstanceState, contentView);
        setTopTitle("VIP知识点分类");
        hideRightButton();
        LinearLayout panel = (LinearLayout) findViewById(R.id.vip_knowledge_groups);
        boolean nightMode = MyApplication.getInstance().getSettings().isNightMode();
        // Groups keep the order of their first item in the bank.
        SparseArray<KnowledgeItem> items = MyApplication.getInstance().getKemuGroups(AppHelper.getKemuStyle2());
        // The LinkedHashMap keeps the order in which the loop first meets each group, and the loop
        // walks the SparseArray by index, which is ascending key order.
        Map<String, List<KnowledgeItem>> groups = new LinkedHashMap<String, List<KnowledgeItem>>();
        for (int i = 0; i < items.size(); i++) {
            KnowledgeItem item = items.valueAt(i);
            if (!groups.containsKey(item.getGroupName())) {
                groups.put(item.getGroupName(), new ArrayList<KnowledgeItem>());
            }
            groups.get(item.getGroupName()).add(item);
        }
        // With no items, the panel gets only this placeholder heading, since the loop below adds
        // nothing.
        if (groups.isEmpty()) {
            panel.addView(createHeading("本科目暂无知识点"));
        }
        for (Map.Entry<String, List<KnowledgeItem>> group : groups.entrySet()) {
            panel.addView(createHeading(group.getKey()));
            KnowledgeFlowLayout flowLayout = new KnowledgeFlowLayout(this);
            flowLayout.setVipList(true);
            // Tags are a fixed 32dp high, converted to pixels.
            flowLayout.setKnowledgeItemHeight((int) AppHelper.dpToPx(32));
            flowLayout.setKnowledgeItems(group.getValue(), nightMode);
            panel.addView(flowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private TextView createHeading(String text) {
        TextView heading = new TextView(this);
        heading.setText(text);
        heading.setTextSize(16);
        heading.setTextColor(0xFF333333);
        int padding = (int) AppHelper.dpToPx(8);
        // 16dp above each heading and 8dp below separate it from the previous group's tags.
        heading.setPadding(0, padding * 2, 0, padding);
        return heading;
    }

    @Override
    public String getStatName() {
        return "VIP知识点分类";
    }
}
