/*
 * Lists practice chapters taken from the application's chapter items. Tapping a chapter reads the
 * last saved question index for that chapter from SyncManager; if the last chapter practice was
 * over two days ago and an index exists, a dialog offers to resume or restart; otherwise practice
 * opens at once. Either way Practice2 is opened in chapter mode through startPractice.
 */
package com.zenranix.jiakao.android.controller.list2;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.mucang.android.synchronization.SyncManager;

import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.Practice2;
import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.controller.list.DataListController;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.utils.AppHelper;

public class ChapterListController extends DataListController {
    public ChapterListController(CommonList commonList, Intent intent) {
        super(commonList, intent);
    }

    @Override
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                final CommonListAdapter.ListItem listItem = (CommonListAdapter.ListItem) adapterView.getItemAtPosition(i);
                // Each row's extras must hold an Integer under "chapter"; if it is missing,
                // unboxing throws NullPointerException.
                final int chapter = (Integer) listItem.extras.get("chapter");

                long lastPracticeTime = MyApplication.getInstance().getSettings().getChapterTime();
                long nowTime = System.currentTimeMillis();
                // The saved index is looked up with the chapter number as a string together with
                // the current car style.
                final int index = SyncManager.getInstance().getLastIndex(chapter + "", AppHelper.getCarStyle2());
                // offer to resume only when the last practice was more than two days ago
                if ((nowTime - lastPracticeTime > 172800000L) && index > 0) {
                    // The index is zero-based, so the message shows index + 1: a saved index of 4
                    // asks about question 5. Confirm resumes at the saved index; cancel restarts
                    // at 0.
                    AppHelper.showConfirmDialog(commonList, "您上次做到第" + (index + 1) + "题，想要继续练习吗？", "继续上次", "重新开始",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int j) {
                                    startPractice(chapter, index, i, listItem.title);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int j) {
                                    startPractice(chapter, 0, i, listItem.title);
                                    // Restarting also clears this chapter's stored answer cards.
                                    PracticeStore.resetAnswerCards(chapter);
                                }
                            });
                } else {
                    // Reached when practice was recent or no index was saved, and practice opens
                    // at the saved index without asking. Example: practised one hour ago with
                    // index 7, 3,600,000 ms is below the 172,800,000 ms (48 h) limit, so practice
                    // opens at question 8 directly.
                    startPractice(chapter, index, i, listItem.title);
                }
                AppHelper.onEvent(buildEventName("子项"));
            }
        };
    }

    /**
     * Chapter mode is value 1 for the mode extra, section is always 0, and the row title travels
     * as base_page_name for the practice screen.
     */
    private void startPractice(int chapter, int index, int i, String pageName) {
        Intent intent = new Intent(commonList, Practice2.class);
        intent.putExtra("__pratice_mode__", 1);
        intent.putExtra("__chapter__", chapter);
        intent.putExtra("base_page_name", pageName);
        intent.putExtra("__section__", 0);
        intent.putExtra("__from_index__", index);
        commonList.startActivity(intent);
    }

    @Override
    protected void loadData() {
        // Replaces dataList instead of filling it, so the adapter shows these rows only if
        // createAdapter runs after onCreate.
        dataList = MyApplication.getInstance().getChapterItems();
    }

    @Override
    public String getPageName() {
        return "章节列表";
    }

    @Override
    public boolean isShareEnabled() {
        return false;
    }
}
