/*
 * Shows how many questions are favorited in each chapter, with a total row first, and opens
 * practice over a chapter's favorites. loadData builds one row per chapter item whose id is in the
 * current chapter ids, then inserts the total row with chapter 0 at index 0. onSyncComplete
 * recounts each chapter row from PracticeStore and rewrites row 0 with the sum; it runs after a
 * sync and whenever the practice screen started with request code 2000 returns. The footer button
 * asks for confirmation, then clears the stored favorites and zeroes every row in memory.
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
import com.zenranix.jiakao.android.core.ui.dialog.RabbitDialog;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.List;

public class FavorListController extends SyncListController {
    public FavorListController(CommonList commonList, Intent intent) {
        super(commonList, intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.my_favor_list;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                CommonListAdapter.ListItem item = (CommonListAdapter.ListItem) adapterView
                        .getItemAtPosition(position);
                // Rows with no favorites show a toast instead of opening practice; the total row
                // passes chapter 0 as __chapter__.
                if ((Integer) item.extras.get("count") > 0) {
                    Intent intent1 = new Intent(commonList, Practice2.class);
                    intent1.putExtra("__chapter__",
                            (Integer) item.extras.get("chapter"));
                    intent1.putExtra("__pratice_mode__", 4);
                    // Request code 2000 is the one onActivityResult watches, so counts are
                    // refreshed when the practice screen closes.
                    commonList.startActivityForResult(intent1, 2000);
                } else {
                    ToastUtils.showToast(commonList, "当前收藏为空！");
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
            // Chapter 0 is the total row; it is skipped here and rewritten from the sum below.
            if (chapter > 0) {
                int count = PracticeStore.countFavoritesInChapter(chapter);
                total += count;
                item.subTitle = count + "题";
                item.extras.put("count", count);
            }
        }


        // Index 0 is always the total row, because loadData inserts it there after adding the
        // chapter rows.
        CommonListAdapter.ListItem item = dataList.get(0);
        item.extras.put("count", total);
        item.subTitle = total + "题";

        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored: any return from request 2000 triggers a full recount.
        if (requestCode == 2000) {
            onSyncComplete();
        }
    }

    @Override
    public void setupFooterButton(Button button) {
        // Hides the fuckshit view before wiring the footer button as a clear button.
        commonList.findViewById(R.id.fuckshit).setVisibility(View.GONE);
        setupClearButton(button, "您确定要清空所有收藏吗？", new RabbitDialog.DialogCallback() {
            @Override
            public void onRightClick() {
                // The store is cleared first, then clearAllFavorites zeroes the rows in memory
                // without querying counts again.
                PracticeStore.clearFavorites();
                clearAllFavorites();
                AppHelper.onEvent(buildEventName("清空"));
            }

            @Override
            public void onLeftClick() {
            }
        });
    }

    private void clearAllFavorites() {
        // The loop includes the total row, so it also reads 0.
        for (CommonListAdapter.ListItem item : dataList) {
            item.subTitle = "0题";
            item.extras.put("count", 0);
        }

        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void loadData() {
        List<CommonListAdapter.ListItem> mItems = MyApplication
                .getInstance().getChapterItems();

        List<Integer> chapters = QuestionDatabase.getCurrentChapterIds();

        // Sums counts across kept chapters; e.g. chapters with 3 and 5 favorites give 8 on the
        // total row.
        int[] total = new int[]{0};
        for (int i = 0; i < mItems.size(); i++) {
            CommonListAdapter.ListItem item = mItems.get(i);
            Integer chapter = (Integer) item.extras.get("chapter");
            // Chapters not among the current ids are skipped, but indexText uses the position in
            // the full list, so numbers can skip: if the middle of three chapters is dropped, the
            // rows read 1 and 3.
            if(chapters.contains(chapter)) {
                int count = PracticeStore.countFavoritesInChapter(chapter);

                CommonListAdapter.ListItem myFavor = new CommonListAdapter.ListItem();
                myFavor.subTitle = count + "题";
                myFavor.title = item.title;
                myFavor.extras.put("chapter", chapter);
                myFavor.extras.put("count", count);
                myFavor.indexText = (i + 1) + "";
                dataList.add(myFavor);

                total[0] += count;
            }
        }

        CommonListAdapter.ListItem all = new CommonListAdapter.ListItem();
        all.subTitle = total[0] + "题";
        all.title = "所有收藏";
        all.indexText = "全";
        all.extras.put("chapter", 0);
        all.extras.put("count", total[0]);
        // Inserted at 0 after the loop, so the total row comes first and stays at index 0 for
        // onSyncComplete.
        dataList.add(0, all);
    }

    @Override
    public String getPageName() {
        return "我的收藏";
    }
}
