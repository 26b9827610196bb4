/*
 * Lists exam laws from FileUtils.getLawList. Tapping an item opens ShowTextContent with that
 * item's text path, a fixed title and the loading indicator turned on.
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

public class MainLawList extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.main_law_panel;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View parentView) {
        super.onViewLoad(savedInstanceState, parentView);
        initUI();

        LogUtils.i("DemoDev", "MainLawList.onCreate...");
    }

    private void initUI() {
        setTopTitleWithoutTrail("考试法规");
        ListView view = (ListView) findViewById(R.id.main_law_list);
        view.setBackgroundColor(0xffeeeeee);
        // A transparent cache colour hint stops the list from drawing a solid colour behind rows
        // while it scrolls over the grey background.
        view.setCacheColorHint(0x00000000);
        view.setDivider(getResources().getDrawable(R.drawable.line));
        // The list is final so the click listener can read it. Its items are cast to
        // CommonListAdapter.ListItem, so getLawList has to return items of that type.
        final List dataList = FileUtils.getLawList();
        view.setAdapter(new CommonListAdapter(MainLawList.this, dataList));
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainLawList.this, ShowTextContent.class);
                CommonListAdapter.ListItem item = (CommonListAdapter.ListItem) dataList.get(position);
                intent.putExtra("__title__", "法律法规");
                intent.putExtra("__show_loading__", true);
                // String.valueOf turns a missing path into the text "null" instead of throwing.
                intent.putExtra("__text_path__", String.valueOf(item.extras.get("path")));
                startActivity(intent);
            }
        });
    }
}
