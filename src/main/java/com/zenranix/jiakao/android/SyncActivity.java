/*
 * Runs a data sync and shows its progress, the last sync time and the error, favorite and exam
 * counts. startSync calls SyncManager.sync on a background task, and its listener records the
 * reported progress in maxProgress and wakes a long-lived progress thread through lock. That
 * thread steps currentProgress toward the report in random steps and sends each value to handler,
 * which updates the percentage text on the UI thread. The result screen appears once the shown
 * value reaches 100 and syncResult is set, from either the handler or the sync task, whichever
 * sees both last. onDestroy stops the thread and drops the handler.
 */
package com.zenranix.jiakao.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.synchronization.SyncManager;
import cn.mucang.android.synchronization.data.SyncProgressListener;
import cn.mucang.android.synchronization.data.SyncResult;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.core.ui.dialog.RabbitDialog;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.ui.ButtonDialog;
import com.zenranix.jiakao.android.ui.SyncProgressView;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.Date;
import java.util.Random;

/**
 * 数据同步界面
 */
public class SyncActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Drawn bar that the progress thread moves in step with the percentage text.
     */
    private SyncProgressView progressView;

    private TextView progressText;
    private TextView progressTips;
    private Button syncButton;

    private TextView titleText;
    private TextView errorText;
    private TextView favorText;
    private TextView examText;

    private TextView dayText;
    private TextView hourText;

    /**
     * Start time of the current sync, used by doButtonLeft to allow exit only after five seconds.
     */
    private long syncStartTime;
    /**
     * True from showSyncingState until onSyncFinished calls setSyncing(true); while set, back asks
     * before leaving.
     */
    private boolean syncing;
    /**
     * Set only on a successful sync, after which the sync button leaves the page instead of
     * syncing again.
     */
    private boolean syncDone;
    /**
     * Result returned by SyncManager.sync; cleared to null at the start of each sync so that
     * reaching 100% does not show an old result.
     */
    private SyncResult syncResult;

    /**
     * Monitor on which the progress thread waits and that the sync listener and onDestroy notify.
     */
    private final Object lock = new Object();
    /**
     * Path by which the progress thread reaches the UI thread; set to null in onDestroy so the
     * thread stops sending.
     */
    private Handler handler;
    private Thread progressThread;

    private boolean threadStopped;
    /**
     * Set under lock with each notify, so a wake-up sent during a stepping pass is not lost.
     */
    private boolean progressPending;
    /**
     * Last progress reported by the sync listener; the thread steps up to this value plus 5.
     */
    private int maxProgress;
    /**
     * Percentage now shown, written by the progress thread and reset to 0 by startSync.
     */
    private int currentProgress;
    /**
     * Pause between steps in milliseconds, chosen in onProgress from how far the shown value lags.
     */
    private long progressDelay;
    /**
     * Set on completion or destroy so the next step jumps straight to 100; the thread clears it
     * after use.
     */
    private boolean syncCancelled;

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View rootView) {
        super.onViewLoad(savedInstanceState, rootView);
        // The handler is built first because the progress thread started next sends it messages.
        initHandler();
        initUI();
        startProgressThread();
        autoSyncIfRequested();
    }

    @Override
    protected void onDestroy() {
        // The stop flags are set before the notify so the woken thread leaves its loop instead of
        // waiting again.
        super.onDestroy();
        syncCancelled = true;
        threadStopped = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        handler = null;
    }

    @Override
    protected void doButtonLeft() {
        if (syncing) {
            // A sync younger than five seconds cannot be left; after that, the user must confirm,
            // which stops the sync.
            if(System.currentTimeMillis() - syncStartTime > 5000){
                showExitConfirm();
            }else{
                MiscUtils.showToast("正在同步中，请稍候退出！");
            }
        } else {
            finish();
        }
    }

    private void autoSyncIfRequested() {
        // Callers can start a sync as soon as the page opens by passing this boolean extra.
        boolean autoStart = getIntent().getBooleanExtra("SyncActivity_AutoSync", false);
        if (autoStart) {
            startSync();
        }
    }

    private void showExitConfirm() {
        ButtonDialog.DialogParams params = new ButtonDialog.DialogParams();
        params.height = MiscUtils.getPxByDip(190);
        DisplayMetrics metrics = DisplayUtils.getCurrentDisplayMetrics();
        // The dialog takes 90% of the screen width, so on a 1080-pixel-wide screen it is 972
        // pixels.
        params.width = (int) (metrics.widthPixels * 0.9);
        params.leftText = "确定";
        params.leftParams = new LinearLayout.LayoutParams(MiscUtils.getPxByDip(80), MiscUtils.getPxByDip(40));
        params.leftParams.rightMargin = MiscUtils.getPxByDip(20);
        params.rightText = "取消";
        params.rightParams = new LinearLayout.LayoutParams(MiscUtils.getPxByDip(80), MiscUtils.getPxByDip(40));
        params.message = "正在同步中，确定退出吗？";
        params.textSize = MiscUtils.getPxByDip(18);
        params.title = "用户登录";
        ButtonDialog dialog = new ButtonDialog(this, params);
        dialog.setListener(new ButtonDialog.ButtonClickListener() {
            @Override
            public void onRightClick() {

            }

            @Override
            public void onLeftClick() {
                // The sync is stopped before the page closes so it does not keep running after the
                // user leaves.
                SyncManager.getInstance().stopSync();
                finish();
            }
        });
        dialog.show();
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The stepping loop can send up to maxProgress + 5. With maxProgress at 100 that
                // is up to 105, so values over 100 are clamped to 100 here.
                if (msg.what > 100) {
                    msg.what = 100;
                }
                progressText.setText(msg.what + "%");
                // Reaching 100% shows the result screen once the sync result is assigned.
                if (msg.what == 100 && syncResult != null) {
                    onSyncFinished(syncResult);
                }
            }
        };
    }

    /**
     * Besides binding views, this fills in the last sync time and the current counts before any
     * sync runs.
     */
    private void initUI() {
        findViewById(R.id.common_header).setVisibility(View.GONE);
        setTopTitle("同步数据");
        titleText = (TextView) findViewById(R.id.sync_title_text);
        favorText = (TextView) findViewById(R.id.sync_result_text_favor);
        errorText = (TextView) findViewById(R.id.sync_result_text_error);
        examText = (TextView) findViewById(R.id.sync_result_text_exam);

        dayText = (TextView) findViewById(R.id.sync_time_text_day);
        hourText = (TextView) findViewById(R.id.sync_time_text_hour);

        progressText = (TextView) findViewById(R.id.progress_text);

        progressView = (SyncProgressView) findViewById(R.id.sync_progress);
        progressTips = (TextView) findViewById(R.id.sync_progress_tips);
        syncButton = (Button) findViewById(R.id.sync_button);

        findViewById(R.id.top_back_btn).setOnClickListener(this);
        syncButton.setOnClickListener(this);
        refreshLastSyncTime();
        refreshResultCounts();
    }

    private void clearShareData() {
        // Writes false under this key of this preferences file when each sync starts.
        MiscUtils.setSharedBoolean("SyncActivityShare.db", "SyncActivityKey", false);
    }

    private void startProgressThread() {
        // One thread serves every sync of this page and lives until onDestroy sets threadStopped.
        progressThread = new Thread() {

            @Override
            public void run() {
                Random random = new Random();
                while (!threadStopped) {
                    synchronized (lock) {
                        try {
                            // Sleeps until progress, completion or destroy wakes it, unless a
                            // wake-up is already pending. Each wake-up then runs one stepping pass.
                            if (!progressPending && !threadStopped) {
                                lock.wait();
                            }
                            progressPending = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Advance the shown progress in random steps up to the reported progress
                    int inc = 0;
                    // A pass counts up from the shown value while it stays within 5 of the report.
                    // From 0 with maxProgress 10, steps of 3, 5, 2 and 4 send 0, 3, 8, 10 and 14,
                    // and the pass ends after the next step because i passes 15.
                    for (int i = currentProgress; i <= maxProgress + 5; i += inc) {
                        inc = random.nextInt(5) + 1;
                        // On completion the shown value jumps to 100 in one step, whatever was
                        // reported, and the flag is cleared so later passes step normally.
                        if (syncCancelled) {
                            i = 100;
                            syncCancelled = false;
                        }
                        currentProgress = i;
                        // After onDestroy the handler is null, so the loop keeps stepping without
                        // touching the UI until threadStopped ends it.
                        if (handler != null) {
                            handler.sendEmptyMessage(i);
                            progressView.setProgress(currentProgress);
                        }
                        MiscUtils.sleep(progressDelay);
                    }
                }
            }
        };
        progressThread.start();
    }

    /**
     * Called from the handler and from the sync task, so the UI work is posted to the UI thread. A
     * null result only hides the spinner.
     */
    private void onSyncFinished(final SyncResult result) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.progressBar1).setVisibility(View.GONE);
                if (result != null) {
                    if (result.isSuccess()) {
                        // Marking the sync done makes the next button click go to doButtonLeft,
                        // which finishes the page since syncing is now false.
                        syncDone = true;
                        progressTips.setText("同步已完成，快去学习吧");
                        titleText.setText("本次同步已完成");
                        syncButton.setBackgroundResource(R.drawable.jiakao_sync_btn_done);
                        syncButton.setText("完成");
                        syncButton.setTextColor(Color.WHITE);
                        refreshResultCounts();
                        // Here true means the button is clickable and no sync is running; the
                        // shown text and background become the finished ones.
                        setSyncing(true);
                    } else {
                        if (MiscUtils.isNotEmpty(result.getErrorMessage())) {
                            progressTips.setText(result.getErrorMessage());
                        } else {
                            progressTips.setText("同步失败，请稍候重试！");
                        }
                        // syncDone stays false on failure, so the clickable button starts a new
                        // sync; only the label differs from the success case.
                        setSyncing(true);
                        syncButton.setClickable(true);
                        syncButton.setText("再次同步");
                    }
                }
            }
        });
    }

    private void refreshResultCounts() {
        // Read again after a successful sync so the counts show the synced data.
        int errorCount = PracticeStore.countErrorQuestions();
        int favorCount = PracticeStore.countFavoriteQuestions();
        int examCount = PracticeStore.countExamRecords();

        errorText.setText(String.valueOf(errorCount));
        favorText.setText(String.valueOf(favorCount));
        examText.setText(String.valueOf(examCount));
    }

    private void refreshLastSyncTime() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The last sync time is read for the current car style. Without one, a
                // never-synced message takes the day field and the hour is hidden.
                Date date = SyncManager.getInstance().getLastSyncTime(AppHelper.getCarStyle2());
                titleText.setVisibility(View.VISIBLE);
                if (date != null) {
                    String day = MiscUtils.formatDate(date, "MM月dd日");
                    String time = MiscUtils.formatDate(date, "HH:mm");
                    dayText.setText(day);
                    hourText.setText(time);
                } else {
                    dayText.setText("从未同步数据");
                    hourText.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Called from the background sync task, so the views are changed through runOnUiThread.
     */
    private void showSyncingState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText("0%");
                progressTips.setText("正在拼命同步");
                findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                setSyncing(false);
            }
        });
    }

    /**
     * The flag means "button allows action". true makes the button clickable with the finished
     * look and clears syncing; false greys it out and marks a sync as running.
     */
    private void setSyncing(boolean allowSyncNow) {
        syncButton.setClickable(allowSyncNow);
        syncing = !allowSyncNow;
        if (allowSyncNow) {
            syncButton.setBackgroundResource(R.drawable.jiakao_sync_btn_done);
            syncButton.setTextColor(Color.WHITE);
            syncButton.setText("完成");
        } else {
            syncButton.setBackgroundResource(R.drawable.jiakao_sync_btn_doing);
            syncButton.setTextColor(0xff787878);
            syncButton.setText("同步中");
        }
    }

    private void showNetworkError() {
        RabbitDialog.RabbitDialogBuilder rabbitDialogBuilder = new RabbitDialog.RabbitDialogBuilder(this);
        rabbitDialogBuilder.setRightText("去设置");
        rabbitDialogBuilder.setLeftText("取消");
        rabbitDialogBuilder.setMessage("亲，网络未连接，设置一下网络吧！");

        rabbitDialogBuilder.setButtonClickListener(new RabbitDialog.DialogCallback() {
            @Override
            public void onRightClick() {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(intent);
            }

            @Override
            public void onLeftClick() {

            }
        });
        rabbitDialogBuilder.create().show();
    }

    private void startSync() {
        // Without a network only the settings prompt appears; no state is reset and no sync
        // starts.
        if (!MiscUtils.isNetworkConnected()) {
            showNetworkError();
            return;
        }
        progressView.resetProgress();
        clearShareData();
        hideSyncTimeViews();
        syncStartTime = System.currentTimeMillis();
        // Both values are reset so the thread's first pass starts from 0 and does not run ahead
        // using an old report.
        currentProgress = 0;
        maxProgress = 0;
        AppRuntime.execute(new Runnable() {

            @Override
            public void run() {
                threadStopped = false;
                showSyncingState();
                syncResult = null;
                // The listener runs as the sync reports, and the returned result is stored only
                // after this call returns.
                syncResult = SyncManager.getInstance().sync(SyncActivity.this, AppHelper.getCarStyle2(), KemuStyle.KEMU_NULL, true, new SyncProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        maxProgress = progress;
                        // The delay follows the gap between report and shown value: a gap of 45
                        // steps every 100 ms, 35 every 150 ms, 25 every 200 ms and 10 or less
                        // every 300 ms. A gap of 11 to 20 keeps the previous delay.
                        if (maxProgress - currentProgress <= 10) {
                            progressDelay = 300;

                        } else if (maxProgress - currentProgress > 40) {
                            progressDelay = 100;
                        } else if (maxProgress - currentProgress > 30) {
                            progressDelay = 150;
                        } else if (maxProgress - currentProgress > 20) {
                            progressDelay = 200;
                        }
                        synchronized (lock) {
                            progressPending = true;
                            lock.notifyAll();
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Completion reuses the cancel flag so the thread jumps the shown value to
                        // 100 on its next step.
                        syncCancelled = true;
                        synchronized (lock) {
                            progressPending = true;
                            lock.notifyAll();
                        }
                    }
                }, true);
                // Completion may have taken the shown value to 100 before the result was assigned.
                if (currentProgress >= 100) {
                    onSyncFinished(syncResult);
                }
            }
        });
    }

    private void hideSyncTimeViews() {
        progressText.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.GONE);
        dayText.setVisibility(View.GONE);
        hourText.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sync_main;
    }

    @Override
    public String getStatName() {
        return "同步界面";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back_btn:
                doButtonLeft();
                break;
            // Before a successful sync the button starts one; after it, the button acts like back.
            case R.id.sync_button:
                if (!syncDone) {
                    startSync();
                } else {
                    doButtonLeft();
                }
                break;
        }
    }
}
