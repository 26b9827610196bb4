/*
 * Shows a fixed list of eight driving-tip topics and opens the matching topic detail when one is
 * tapped. The titles and tipIds arrays are parallel: buildTipItems pairs titles[i] with tipIds[i],
 * numbers rows from 1 and stores each id in the row's extras under the row's own title. The click
 * listener reads rows back from tipAdapter, so createAdapter must have run first.
 */
package com.zenranix.jiakao.android.controller.list2;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.adapter.SkillTipsAdapter;
import com.zenranix.jiakao.android.controller.list.BaseListController;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkillTipsController extends BaseListController {

    private static String[] titles = {
            "新手上路最容易犯的错",
            "行车出行故障如何处理",
            "完美刹车的八个技巧",
            "特殊路况行车要领",
            "如何正确停车",
            "开车十大注意事项",
            "发生事故如何处理",
            "车辆基本操作"
    };

    /**
     * Must hold at least as many entries as titles, because buildTipItems indexes it with each
     * title position.
     */
    private static long[] tipIds = {
            1025190, 1025191, 1025192, 1025193, 1025194, 1025195, 1025196, 1025197
    };


    private SkillTipsAdapter tipAdapter;

    public SkillTipsController(CommonList commonList, Intent intent) {
        super(commonList, intent);
    }

    /**
     * Builds new rows on each call; nothing here caches them.
     */
    private List<CommonListAdapter.ListItem> buildTipItems() {
        List<CommonListAdapter.ListItem> result = new ArrayList<CommonListAdapter.ListItem>();
        for (int i = 0; i < titles.length; i++) {
            CommonListAdapter.ListItem itemView = new CommonListAdapter.ListItem();
            itemView.title = titles[i];
            itemView.subTitle = "";
            // Row numbers are 1-based: the first title shows 1 and the last shows 8.
            itemView.indexText = String.valueOf(i + 1);
            // the topic id is stored under the item's title
            Map<String, Object> tempMap = new HashMap<String, Object>();
            tempMap.put(itemView.title, tipIds[i]);
            itemView.extras = tempMap;
            result.add(itemView);
        }
        return result;
    }

    @Override
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // tipAdapter is set only in createAdapter, so this listener works only after the
                // adapter exists. The stored value came from a long array, so it is a boxed Long
                // and the cast holds.
                CommonListAdapter.ListItem listItem = tipAdapter.getListItem(i);
                AppHelper.openTopicDetail(commonList, (Long) listItem.extras.get(listItem.title));
            }
        };
    }

    @Override
    public BaseAdapter createAdapter() {
        tipAdapter = new SkillTipsAdapter(commonList, buildTipItems());
        tipAdapter.setShowIndex(true);
        return tipAdapter;
    }

    @Override
    public String getPageName() {
        return "实用驾车技巧列表";
    }
}
