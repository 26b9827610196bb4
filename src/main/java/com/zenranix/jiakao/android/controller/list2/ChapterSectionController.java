/*
 * Lists the sections of one chapter for practice. loadData keeps the application's practice items
 * whose "chapter" extra equals the launching intent's "chapter" extra, which defaults to 1. When
 * more than one section matches, it puts a whole-chapter row with section 0 in front. Tapping a
 * row opens Practice2 in practice mode 1 with that row's chapter and section, then logs an
 * analytics event.
 */
package com.zenranix.jiakao.android.controller.list2;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.Practice2;
import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.controller.list.DataListController;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.utils.AppHelper;

public class ChapterSectionController extends DataListController {
    public ChapterSectionController(CommonList commonList, Intent intent) {
        super(commonList, intent);
    }

    @Override
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                CommonListAdapter.ListItem item = (CommonListAdapter.ListItem) adapterView
                        .getItemAtPosition(position);
                // The chapter and section extras are unboxed from the tapped row, so both rows
                // built here and rows from getPracticeItems must carry Integer values for them.
                Intent intent = new Intent(commonList, Practice2.class);
                intent.putExtra("__pratice_mode__", 1);
                intent.putExtra("__chapter__", (Integer) item.extras.get("chapter"));
                intent.putExtra("__section__", (Integer) item.extras.get("section"));
                commonList.startActivity(intent);

                AppHelper.onEvent(buildEventName("子项"));
            }
        };
    }

    @Override
    protected void loadData() {
        int chapter = intent.getIntExtra("chapter", 1);
        for (CommonListAdapter.ListItem item : MyApplication.getInstance().getPracticeItems()) {
            // Every practice item must carry an Integer "chapter" extra; a missing one throws
            // NullPointerException on unboxing.
            if ((Integer) item.extras.get("chapter") == chapter) {
                dataList.add(item);
            }
        }

        // A combined row is added only for two or more sections, since with one section it would
        // repeat that section; e.g. three matching sections give four rows, the combined one
        // first.
        if (dataList.size() > 1) {
            CommonListAdapter.ListItem listItem = new CommonListAdapter.ListItem();
            listItem.title = "本章所有";
            listItem.subTitle = QuestionDatabase.getQuestionCountInChapter(chapter, 0)
                    + "题";
            listItem.extras.put("chapter", chapter);
            // Section 0 is the value this combined row passes on as __section__, matching the 0
            // given to getQuestionCountInChapter for its count.
            listItem.extras.put("section", 0);
            dataList.add(0, listItem);
        }
    }

    @Override
    public String getPageName() {
        return "小节列表";
    }
}
