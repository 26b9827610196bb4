/*
 * Shows the exam history screen: a header with score chart, best score and avatar, and a list
 * built from PracticeStore records, numbered so the first row has the highest number. Tapping a
 * row opens ExamResult for that record; a long press deletes one record after confirmation; the
 * footer button clears all records. Once no records remain, the empty view is shown and its button
 * opens ExamLogin. Rows live in the inherited dataList, which is cleared and refilled in place so
 * the ExamRecordAdapter keeps seeing the same list.
 */
package com.zenranix.jiakao.android.controller.list2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.ImageLoaderProvider;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.ExamLogin;
import com.zenranix.jiakao.android.ExamResult;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.adapter.ExamRecordAdapter;
import com.zenranix.jiakao.android.controller.list.DataListController;
import com.zenranix.jiakao.android.core.ui.common.CircleImageView;
import com.zenranix.jiakao.android.core.ui.dialog.RabbitDialog;
import com.zenranix.jiakao.android.data.ExamRecord;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.ui.ScoreChartView;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.List;

public class ExamRecordController extends DataListController {
    private ScoreChartView scoreChart;
    private TextView bestScoreText;
    private CircleImageView avatarView;
    private Button examButton;

    public ExamRecordController(CommonList commonList, Intent intent) {
        super(commonList, intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.exam_record_list;
    }

    /**
     * Must run before any method that touches these views; loadData calls it first, so the fields
     * stay null until onCreate has run.
     */
    private void initUI() {
        scoreChart = (ScoreChartView) commonList.findViewById(R.id.score_chart_view);
        bestScoreText = (TextView) commonList.findViewById(R.id.tv_best_score);
        avatarView = (CircleImageView) commonList.findViewById(R.id.iv_user);
        examButton = (Button) commonList.findViewById(R.id.btn_want_exam);
    }

    @Override
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position is used directly as the dataList index.
                CommonListAdapter.ListItem item = dataList.get(i);
                // loadRecords puts each row's ExamRecord under "record" in its extras.
                final ExamRecord record = (ExamRecord) item.extras.get("record");
                Intent intent = new Intent(commonList, ExamResult.class);
                intent.putExtra("__error_count__", record.getErrorCount());
                intent.putExtra("__exam_result__", record.getResult());
                intent.putExtra("__exam_used_time__", record.getUsedTime());
                intent.putExtra("__from_exam_list__", true);
                intent.putExtra("__exam_id__", record.getExamId());
                commonList.startActivity(intent);
                AppHelper.onEvent(buildEventName("子项"));
            }
        };
    }

    @Override
    public AdapterView.OnItemLongClickListener getOnItemLongClickListener() {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                AppHelper.onEvent("科目一、科目四考试记录页长按删除单条考试记录");
                RabbitDialog.RabbitDialogBuilder builder = new RabbitDialog.RabbitDialogBuilder(commonList);
                builder.setConfirmText("删除");
                builder.setCancelText("取消");
                builder.setMessage("您确定要删除这次考试记录吗？");
                builder.setCallback(new RabbitDialog.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        // The record is looked up when the user confirms, using the position
                        // captured at the long press.
                        ExamRecord record = (ExamRecord) dataList.get(position).extras.get("record");
                        PracticeStore.deleteExamRecord(record.getExamId());

                        dataList.remove(position);
                        // renumber the remaining records, newest first
                        int number = dataList.size();
                        // Example: deleting one of four rows leaves three, renumbered 3, 2, 1 from
                        // the top.
                        for (int i = 0; i < dataList.size(); i++) {
                            dataList.get(i).indexText = String.valueOf(number - i);
                        }
                        listAdapter.notifyDataSetChanged();
                        // Deleting the last record switches the screen to the empty view.
                        if (MiscUtils.isEmpty(dataList)) {
                            showEmptyState();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                builder.build().show();
                // Returning true marks the long press as handled, so no item click fires for it.
                return true;
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2001 with RESULT_OK reloads; loadRecords refills the same list, so
        // notifying the adapter is enough to redraw.
        if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
            loadRecords();
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void loadData() {
        initUI();
        // The chart is given the current kemu style before records are loaded.
        scoreChart.setKemuStyle(AppHelper.getKemuStyle2());
        loadRecords();
    }

    @Override
    public void setupFooterButton(Button button) {
        // A layout view is hidden before the footer button is turned into the clear-all button.
        commonList.findViewById(R.id.fuckshit).setVisibility(View.GONE);
        setupClearButton(button, "您确定要清空所有考试记录吗？", new RabbitDialog.DialogCallback() {
            @Override
            public void onConfirm() {
                // Deletes every stored record, then empties the list in place and shows the empty
                // view.
                PracticeStore.deleteAllExamRecords();
                dataList.clear();
                listAdapter.notifyDataSetChanged();
                showEmptyState();
                AppHelper.onEvent(buildEventName("清空"));
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void loadRecords() {
        // Cleared in place rather than replaced, so the adapter built in createAdapter keeps
        // pointing at this list.
        dataList.clear();
        List<ExamRecord> records = PracticeStore.getExamRecords();

        if (MiscUtils.isNotEmpty(records)) {
            int number = records.size();
            ExamRecord record;
            CommonListAdapter.ListItem listItem;
            for (int i = 0; i < records.size(); i++) {
                record = records.get(i);
                listItem = new CommonListAdapter.ListItem();
                listItem.title = "" + record.getResult();
                // Example: used time 20 and create time 12时30分 give the subtitle 20,12:30, since 时
                // becomes a colon and 分 is removed.
                listItem.subTitle = record.getUsedTime() + "," + record.getCreateTime().replace("时", ":").replace("分", "");
                listItem.indexText = String.valueOf(number - i);
                listItem.showPassState = true;
                listItem.passed = AppHelper.isPassScore(record.getResult());
                listItem.extras.put("record", record);
                dataList.add(listItem);
            }

            // The avatar is loaded only when a user is logged in; otherwise the view keeps its
            // layout default.
            if (AccountManager.getInstance().getCurrentUser() != null) {
                ImageLoaderProvider.getImageLoader().displayImage(AccountManager.getInstance().getCurrentUser().getAvatar(), avatarView);
            }

            // The best record is fetched for the current kemu style, only when the record list is
            // not empty.
            ExamRecord bestRecord = PracticeStore.getBestExamRecord(AppHelper.getKemuStyle2());
            bestScoreText.setText("您的最高历史成绩为" + bestRecord.getResult() + "分");
        } else {
            showEmptyState();
        }
    }

    /**
     * Used on first load with no records, after the last single delete and after clearing all. It
     * shows v_empty, hides the list and the best-score block, and wires the exam button to open
     * ExamLogin.
     */
    private void showEmptyState() {
        commonList.findViewById(R.id.v_empty).setVisibility(View.VISIBLE);
        commonList.findViewById(R.id.my_list).setVisibility(View.GONE);
        commonList.findViewById(R.id.v_best).setVisibility(View.GONE);
        examButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.onEvent(buildEventName("我要考试"));
                Intent intent = new Intent(AppRuntime.getContext(), ExamLogin.class);
                commonList.startActivity(intent);
            }
        });
    }

    @Override
    public String getPageName() {
        return "考试记录";
    }

    @Override
    public BaseAdapter createAdapter() {
        // The ExamRecordAdapter wraps the same dataList; unlike the parent's version, adapterFlag
        // is not applied.
        listAdapter = new ExamRecordAdapter(commonList, dataList);
        return listAdapter;
    }

    @Override
    public boolean isShareEnabled() {
        // Every call logs the share event and returns true; the base result is discarded.
        super.isShareEnabled();
        AppHelper.onEvent("考试记录分享");
        return true;
    }
}
