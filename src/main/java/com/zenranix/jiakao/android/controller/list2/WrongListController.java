/*
 * Lists per-chapter question counts with a total row first and opens practice mode 12 for a
 * chapter. loadData builds a row for each chapter item listed in the current chapter ids, then
 * inserts the total row at index 0. onSyncComplete recounts every chapter row and rewrites the
 * total after a sync, or when the practice screen started with request code 1999 returns. The
 * footer button and the fuckshit view are hidden, so this screen offers no clear action.
 */
package com.zenranix.jiakao.android.controller.list2;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import cn.mucang.android.core.ui.ToastUtils;

import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.Practice2;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.List;

/**
 * Same row layout as the favorites list, but counts come from countMasteredInChapter. Chapter 0 marks
 * the leading total row.
 */
public class WrongListController extends SyncListController {
    public WrongListController(CommonList commonList, Intent intent) {
        super(commonList, intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.right_question_list;
    }

    @Override
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                CommonListAdapter.ListItem item = (CommonListAdapter.ListItem) adapterView
                        .getItemAtPosition(position);
                // Rows with a count of 0 show a toast instead of opening practice; the total row
                // passes chapter 0 as __chapter__.
                if ((Integer) item.extras.get("count") > 0) {
                    Intent intent1 = new Intent(commonList, Practice2.class);
                    intent1.putExtra("__chapter__",
                            (Integer) item.extras.get("chapter"));
                    intent1.putExtra("__pratice_mode__", 12);
                    // Request code 1999 is the one onActivityResult watches, so counts are
                    // refreshed when practice ends.
                    commonList.startActivityForResult(intent1, 1999);
                } else {
                    ToastUtils.showToast(commonList, "当前对题为空！");
                }

                AppHelper.onEvent(buildEventName("子项"));
            }
        };
    }

    @Override
    protected void onSyncComplete() {
        int total = 0;
        for (CommonListAdapter.ListItem item : dataList) {
            int chapter = (Integer) item.extras.get("chapter");
            // The total row is skipped and rebuilt from the sum; e.g. chapters with 2 and 4 give 6
            // on row 0.
            if (chapter > 0) {
                int count = PracticeStore.countMasteredInChapter(chapter);
                total += count;
                item.subTitle = count + "题";
                item.extras.put("count", count);
            }
        }


        // Row 0 is always the total row, because loadData inserts it there last.
        CommonListAdapter.ListItem item = dataList.get(0);
        item.extras.put("count", total);
        item.subTitle = total + "题";

        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored; any return from request 1999 triggers a recount.
        if (requestCode == 1999) {
            onSyncComplete();
        }
    }

    @Override
    public void setupFooterButton(Button button) {
        // Hides both the footer button and the fuckshit view, so no clear button is wired here.
        button.setVisibility(View.GONE);
        commonList.findViewById(R.id.fuckshit).setVisibility(View.GONE);
    }

    @Override
    protected void loadData() {
        List<CommonListAdapter.ListItem> mItems = MyApplication
                .getInstance().getChapterItems();

        List<Integer> chapters = QuestionDatabase.getCurrentChapterIds();

        int[] total = new int[]{0};
        for (int i = 0; i < mItems.size(); i++) {
            CommonListAdapter.ListItem item = mItems.get(i);
            Integer chapter = (Integer) item.extras.get("chapter");
            // Chapters not among the current ids are skipped, while indexText still counts
            // positions in the full list, so numbering can have gaps.
            if(chapters.contains(chapter)) {
                int count = PracticeStore.countMasteredInChapter(chapter);

                CommonListAdapter.ListItem myFavor = new CommonListAdapter.ListItem();
                myFavor.subTitle = count + "题";
                myFavor.title = item.title;
                myFavor.extras.put("chapter", chapter);
                myFavor.extras.put("count", count);
                dataList.add(myFavor);
                // Setting indexText after add still reaches the list, since the list holds this
                // same object.
                myFavor.indexText = (i + 1) + "";

                total[0] += count;
            }
        }

        CommonListAdapter.ListItem all = new CommonListAdapter.ListItem();
        all.subTitle = total[0] + "题";
        all.title = "所有对题";
        all.extras.put("chapter", 0);
        all.extras.put("count", total[0]);
        all.indexText = "全";
        // The total row goes in front after the loop, keeping it at index 0 for onSyncComplete.
        dataList.add(0, all);
    }

    @Override
    public String getPageName() {
        return "我的对题";
    }
}
