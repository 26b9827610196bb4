/*
 * Lists the study-guide topics returned by FileUtils.loadSkillList and opens the tapped topic as a
 * local asset page in MyWebView. A fixed array of page names is matched to the tapped row by
 * position.
 */
package com.zenranix.jiakao.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.mucang.android.core.utils.LogUtils;

import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.utils.FileUtils;

import java.util.List;

/**
 * 必过秘籍列表
 */
public class MainSkillList extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.panel_skill;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View rootView) {
        super.onViewLoad(savedInstanceState, rootView);
        initUI();
        LogUtils.i("TestUser", "MainSkillList.onCreate...");
    }

    private void initUI() {
        setTopTitleWithoutTrail("必过秘籍");
        // Final so the click listener can read the same list the adapter shows.
        final List<CommonListAdapter.ListItem> dataList = FileUtils.loadSkillList();
        ListView listView = (ListView) findViewById(R.id.main_skill_list);
        listView.setAdapter(new CommonListAdapter(this, dataList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The page name is picked by row position, so this array's order must match the
                // order of the loaded list.
                final String[] titles = new String[]{"2013新交规", "交规巧记忆", "八种交警手势", "处罚相关题", "罚款金额题", "最低、最高时速题", "安全距离题",
                        "日期类题", "易混淆知识"};
                Intent intent = new Intent(MainSkillList.this, MyWebView.class);
                intent.putExtra("__intent_show_title__", false);
                intent.putExtra("show_progress_", false);
                intent.putExtra("__intent_title__", dataList.get(position).title);
                intent.putExtra("page_name", titles[position]);
                intent.putExtra("__intent_url__", "file:///android_asset/" + dataList.get(position).extras.get("path"));
                startActivity(intent);
            }
        });

    }
}
