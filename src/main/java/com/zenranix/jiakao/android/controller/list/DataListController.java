/*
 * Base for controllers whose rows live in the shared dataList: onCreate fills it through loadData,
 * and createAdapter wraps that list in a CommonListAdapter, with adapterFlag choosing whether row
 * indexes show. The adapter keeps the list object it was given, so a subclass that replaces
 * dataList must do so before createAdapter runs; after that it should change the list in place and
 * notify the adapter.
 */
package com.zenranix.jiakao.android.controller.list;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.LinkedList;
import java.util.List;

public abstract class DataListController extends BaseListController {
    protected List<CommonListAdapter.ListItem> dataList = new LinkedList<>();
    protected CommonListAdapter listAdapter;
    protected boolean adapterFlag;

    public DataListController(CommonList commonList, Intent intent) {
        super(commonList, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadData();
    }

    @Override
    public BaseAdapter createAdapter() {
        listAdapter = new CommonListAdapter(commonList, dataList);
        listAdapter.setShowIndex(adapterFlag);
        return listAdapter;
    }

    protected abstract void loadData();

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The title includes the kemu name of the current AppHelper kemu style, so it changes when
     * that style changes.
     */
    public String getHomeTitle() {
        return "驾考首页-" + AppHelper.getKemuStyle2().getKemuName();
    }

    /**
     * Example: with kemu name K, page name 考试记录 and child 清空, the result is 驾考首页-K-考试记录-清空.
     */
    public String buildEventName(String child) {
        return getHomeTitle() + "-" + getPageName() + "-" + child;
    }
}
