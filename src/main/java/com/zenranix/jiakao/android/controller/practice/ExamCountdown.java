/*
 * Times a mock exam on a background thread and carries it through submission to the result screen.
 * run ticks about once a second and measures elapsed time on the monotonic clock minus any paused
 * span. It posts either the remaining-time label or, once time is over, a submit event to the
 * EventBus on the UI thread. While paused is set, the thread blocks on pauseLock until the rest
 * dialog shown by start is dismissed or onDestroy wakes it. finishExam asks for confirmation, and
 * submitExam stops the clock, shows a judging dialog, saves results off the UI thread and opens
 * ExamResult when that dialog closes.
 */
package com.zenranix.jiakao.android.controller.practice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.sdk.advert.ad.AdItemHandler;
import cn.mucang.android.sdk.advert.ad.AdListener;
import cn.mucang.android.sdk.advert.ad.AdManager;
import cn.mucang.android.sdk.advert.ad.AdOptions;
import cn.mucang.android.sdk.advert.ad.AdView;
import cn.mucang.android.synchronization.style.CarStyle;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.ExamResult;
import com.zenranix.jiakao.android.controller.ExamPredictController;
import com.zenranix.jiakao.android.core.ui.dialog.RabbitDialog;
import com.zenranix.jiakao.android.data.ExamSession2;
import com.zenranix.jiakao.android.data.ExamType;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.data.QuestionDataList;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.event.BaseEvent;
import com.zenranix.jiakao.android.event.practice.SubmitExamEvent;
import com.zenranix.jiakao.android.event.practice.UpdateExamTimeLabelEvent;
import com.zenranix.jiakao.android.practice_statistics.PracticeStatisticsManager;
import com.zenranix.jiakao.android.practice_statistics.data.QuestionRecord;
import com.zenranix.jiakao.android.practice_statistics.data.QuestionStatus;
import com.zenranix.jiakao.android.practice_statistics.data.QuestionType;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.CommonUtils;
import com.zenranix.jiakao.android.utils.ExamSyncUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ExamCountdown implements Runnable {

    private Thread thread;

    /**
     * Cleared by submitExam, onDestroy and the time-out in onTick; volatile because the worker
     * thread reads it while other threads write it.
     */
    private volatile boolean running = true;

    /**
     * Wall-clock start in ms, used only for the saved exam record; -1 until run or setStartTime
     * sets it.
     */
    private long startTime = -1;

    /**
     * Monotonic start from elapsedRealtime, the base for all elapsed-time arithmetic.
     */
    private long startRealtime = -1;

    /**
     * Keeps finishExam from stacking a second confirmation dialog; reset by either dialog button.
     */
    private boolean submitDialogShowing;

    /**
     * Number of events that must finish before the judging dialog closes: the saved results, plus
     * the 2 s delay when one applies.
     */
    private final AtomicInteger judgingSteps = new AtomicInteger();

    /**
     * Monitor the worker waits on while paused; notified when the rest dialog is dismissed and in
     * onDestroy.
     */
    private final Object pauseLock = new Object();

    /**
     * Reused on every tick instead of allocating a new event each second.
     */
    private UpdateExamTimeLabelEvent timeLabelEvent;
    private EventBus eventBus;
    private int durationSeconds;//考试时间
    private boolean adShowing;

    private boolean paused;

    /**
     * Must be on the elapsedRealtime clock, because the rest dialog subtracts it from
     * elapsedRealtime on dismissal; set by the caller through setPauseStartTime.
     */
    private long pauseStartTime;

    /**
     * Total ms spent paused, subtracted from elapsed time in onTick and submitExam.
     */
    private long pausedDuration;


    public ExamCountdown(EventBus eventBus, int durationSeconds) {
        this.eventBus = eventBus;
        this.durationSeconds = durationSeconds;
    }

    /**
     * The worker starts first. If the session arrives paused, the rest dialog is shown and the
     * worker blocks at its first tick until that dialog is dismissed.
     */
    public void start(Context context, int questionCount, int doneCount){
        thread = new Thread(this);
        thread.start();
        if (paused) {
            showRestDialog(context, questionCount, doneCount);
        }
    }

    @Override
    public void run() {
        // Initialises both clocks only on a first run, so start times set through the setters
        // beforehand are kept.
        if (startRealtime <= 0) {
            startRealtime = SystemClock.elapsedRealtime();
            startTime = System.currentTimeMillis();
        }
        while (running) {
            try {
                MiscUtils.sleep(1000);
                // Sleeping first means the first tick lands about a second after start. The wait
                // is woken by notifyAll from the rest dialog or onDestroy; an interrupt ends it
                // with an exception that is printed and ignored.
                if (paused) {
                    synchronized (pauseLock) {
                        try {
                            pauseLock.wait();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Rechecked after the sleep or wait so no tick is posted once submitExam, a
                // time-out or onDestroy has stopped the clock.
                if (running){
                    onTick();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void submitExam(final ExamSession2 session){
        running = false;
        // Used time excludes paused spans, drops the partial second and is capped at the exam
        // length; for example, a time-out at 2701 s with durationSeconds 2700 records 2700 s.
        final int seconds = Math.min((int) ((SystemClock.elapsedRealtime() - startRealtime - pausedDuration) / 1000), durationSeconds);
        final ProgressDialog progressDialog = createJudgingDialog(session, seconds);
        progressDialog.show();
        // The judging dialog is dismissed only once saveExamResult has finished and, when a delay
        // is required, 2 s have also passed; that dismissal triggers the onDismiss that opens the
        // result screen.
        if (MiscUtils.shouldDelay()) {
            // The count is set before saveExamResult starts its background task, so that task's
            // decrement always sees the right starting value.
            judgingSteps.set(2);
            AppRuntime.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (judgingSteps.decrementAndGet() == 0 && !session.getActivity().isFinishing()){
                        progressDialog.dismiss();
                    }
                }
            }, 2000);
        } else {
            judgingSteps.set(1);
        }
        // The end time is startTime plus the used seconds, not the current wall clock, so paused
        // time does not stretch the recorded span.
        saveExamResult(session, startTime, startTime + seconds * 1000, progressDialog);
    }

    /**
     * 显示交卷提示Dialog
     * @param isPredictExam 为true时显示成绩是否合格，且不提供继续答题
     */
    public void finishExam(final ExamSession2 session, boolean isPredictExam){
        // Returns early while a confirmation dialog is already up, so repeated time-outs or taps
        // show only one.
        if (submitDialogShowing){
            return;
        }
        submitDialogShowing = true;

        final RabbitDialog.RabbitDialogBuilder builder = new RabbitDialog.RabbitDialogBuilder(session.getActivity());
        builder.setNightStyle(MyApplication.getInstance().getSettings().isNightMode());
        // Not cancelable, so only the buttons close it and reset submitDialogShowing.
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setPositiveText("交卷");

        int totalQuestionCount = session.getQuestionList().size();
        String message;
        int passScore = 90;
        //补领证考试（WEI_XIAN 除外）合格分数为80分
        if (AppHelper.getKemuStyle2() == KemuStyle.KEMU_CERTIFICATE
                && AppHelper.getCarStyle2() != CarStyle.WEI_XIAN) {
            passScore = 80;
        }
        // Example: a score of 85 reads as a fail with passScore 90 and as a pass with passScore
        // 80.
        if (isPredictExam) {
            String score = session.getScore() >= passScore ? "成绩合格" : "成绩不合格";
            message = "您已回答了" + session.getAnsweredCount() + "题(共" + totalQuestionCount + "题)，考试得分" + session.getScore() + "分，" + score + "，请交卷";
        } else {
            message = "您已回答了" + session.getAnsweredCount() + "题(共" + totalQuestionCount + "题)，考试得分" + session.getScore() + "，确定交卷？";
            builder.setNegativeText("继续答题");
        }
        builder.setMessage(message);
        builder.setStyle(RabbitDialog.RabbitDialogBuilder.Style.CENTER_IN_WINDOW);
        //确定
        builder.setCallback(new RabbitDialog.DialogCallback() {
            @Override
            public void onConfirm() {
                submitDialogShowing = false;
                if (MyApplication.getInstance().getSettings().isKemuOne()) {
                    AppHelper.onEvent("驾考首页-科目一-模拟考试-交卷");
                } else {
                    AppHelper.onEvent("驾考首页-科目四-模拟考试-交卷");
                }
                submitExam(session);
            }

            @Override
            public void onCancel() {
                //取消，在倒计时线程中继续判断时间
                submitDialogShowing = false;
            }
        });
        builder.build().show();
    }

    /**
     * Does nothing if start was never called or a time-out already cleared thread. Otherwise the
     * interrupt and notifyAll wake a worker blocked on pauseLock, so it sees running false and
     * exits.
     */
    public void onDestroy(){
        if (thread != null){
            running = false;
            thread.interrupt();
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }
    }

    private ProgressDialog createJudgingDialog(final ExamSession2 session, final int seconds) {
        ProgressDialog progressDialog = new ProgressDialog(session.getActivity());
        progressDialog.setMessage("正在判题，请稍候...");
        progressDialog.setCancelable(false);
        // Fires only after judgingSteps reaches zero, by which time saveExamResult has stored the
        // exam id read here. Opens the result screen and finishes the exam activity.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                QuestionDataList list = new QuestionDataList(session.getQuestionList());
                Intent intent = new Intent(session.getActivity(), ExamResult.class);
                intent.putExtra("__exam_used_time__", CommonUtils.formatTime(seconds));
                intent.putExtra("__exam_result__", session.getScore());
                intent.putExtra("__question_data_list__", list);
                intent.putExtra("__error_count__", session.getErrorCount());
                intent.putExtra("__exam_id__", session.getExamId());
                intent.putExtra("__from_exam_list__", session.getExamType() == ExamType.VIP_REAL_EXAM
                        || session.getExamType() == ExamType.VIP_UNDONE_FIRST_EXAM
                        || session.getExamType() == ExamType.INTELLIGENT_EXAM);
                session.getActivity().startActivity(intent);
                session.getActivity().finish();
            }
        });
        return progressDialog;
    }

    /**
     * 保存考试结果
     */
    private void saveExamResult(final ExamSession2 session, final long startTime, final long endTime, final ProgressDialog progressDialog) {
        // All saving runs on a background executor while the judging dialog stays up.
        AppRuntime.execute(new Runnable() {
            @Override
            public void run() {
                //保存结果
                long start = System.currentTimeMillis();
                List<Integer> rightList = new LinkedList<>();
                List<Integer> wrongList = new LinkedList<>();
                List<Integer> allList = new LinkedList<>();
                List<String> lastAnswers = new LinkedList<>();
                List<Question> wrongQuestion = new LinkedList<>();
                List<Question> rightQuestion = new LinkedList<>();
                List<Integer> selectedIndexList = new LinkedList<>();
                for (Question question : session.getQuestionList()) {
                    allList.add(question.getQuestionId());
                    // A selected index of 0 counts as unanswered, so such questions go only into
                    // allList, selectedIndexList and lastAnswers. Example: selected 2 with answer
                    // 2 is right; selected 3 with answer 1 is wrong and marked as an error.
                    if (question.getSelectedIndex() != 0) {
                        if (question.getSelectedIndex() == question.getAnswerIndex()) {
                            rightList.add(question.getQuestionId());
                            rightQuestion.add(question);
                        } else {
                            question.setError(true);
                            wrongQuestion.add(question);
                            wrongList.add(question.getQuestionId());
                        }
                    }
                    selectedIndexList.add(question.getSelectedIndex());
                    lastAnswers.add(question.getLastAnswers());
                }
                PracticeStore.recordRightAnswers(rightQuestion);
                PracticeStore.recordWrongAnswers(wrongQuestion);
                List<QuestionRecord> questionRecords = new ArrayList<>();
                for (Question question : rightQuestion) {
                    questionRecords.add(new QuestionRecord(question.getQuestionId(), QuestionType.Exam, QuestionStatus.Right));
                }
                for (Question question : wrongQuestion) {
                    questionRecords.add(new QuestionRecord(question.getQuestionId(), QuestionType.Exam, QuestionStatus.Error));
                }
                PracticeStatisticsManager.getInstance().addQuestions(questionRecords);
                LogUtils.i("examtiming", "use time1 : " + (System.currentTimeMillis() - start));

                long time2 = System.currentTimeMillis();
                // The lists are flattened to strings for the exam record; the three per-question
                // lists keep question order, so their entries line up.
                final String rightQuestionId = CommonUtils.joinIntegers(rightList);
                final String wrongQuestionId = CommonUtils.joinIntegers(wrongList);
                final String allQuestionId = CommonUtils.joinIntegers(allList);
                final String selectedIndex = CommonUtils.joinIntegers(selectedIndexList);
                final String selectedAnswer = CommonUtils.joinStrings(lastAnswers);
                int examId = PracticeStore.saveExamRecord(session.getExamType(), startTime, endTime, wrongQuestionId, rightQuestionId, allQuestionId, selectedIndex, selectedAnswer, session.getScore(), AppHelper.getKemuStyle2(), null);
                session.setExamId(examId);
                LogUtils.i("examtiming", "use time2 : " + (System.currentTimeMillis() - time2));

                session.setExamData(ExamSyncUtils.buildExamData(examId));
                // Reached only after examId and the exam data are on the session, because the
                // result screen opened on dismissal reads them.
                if (judgingSteps.decrementAndGet() == 0 && !session.getActivity().isFinishing()){
                    progressDialog.dismiss();
                }

                long time3 = System.currentTimeMillis();
                // Skipped when both error count and score are zero. This broadcast and the id
                // upload below may still be running after the dialog has closed and the result
                // screen has opened.
                if (session.getErrorCount() + session.getScore() > 0) {
                    broadcastPredictScore(session.getScore());
                }
                LogUtils.i("examtiming", "use time3 : " + (System.currentTimeMillis() - time3));

                long time4 = System.currentTimeMillis();
                ExamSyncUtils.submitIds(rightList, wrongList);
                LogUtils.i("examtiming", "use time4 : " + (System.currentTimeMillis() - time4));
            }
        });
    }

    private void onTick() {
        final BaseEvent event;
        // Example: startRealtime 10,000 ms, now 75,500 ms and pausedDuration 5,000 ms give 60 s
        // spent; with durationSeconds 2700, the label shows 2640 s left.
        int spendSeconds = (int) ((SystemClock.elapsedRealtime() - startRealtime - pausedDuration) / 1000);
        // Strictly greater, so the submit event first fires at durationSeconds + 1 whole seconds.
        // The worker then stops itself and clears thread, after which onDestroy has nothing to
        // stop.
        if (spendSeconds > durationSeconds){
            running = false;
            if (thread != null){
                thread.interrupt();
                thread = null;
            }
            event = new SubmitExamEvent();
        }else{
            int leftSeconds = durationSeconds - spendSeconds;
            if (timeLabelEvent == null) {
                timeLabelEvent = new UpdateExamTimeLabelEvent();
            }
            timeLabelEvent.setTimeValue(CommonUtils.formatTime(leftSeconds));
            event = timeLabelEvent;
        }
        // Posted to the UI thread so EventBus subscribers receive the event there.
        AppRuntime.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                eventBus.post(event);
            }
        });

    }

    /**
     * Back press is allowed, and any kind of dismissal resumes the clock.
     */
    private void showRestDialog(Context context, int questionCount, int doneCount) {
        RabbitDialog.RabbitDialogBuilder builder = new RabbitDialog.RabbitDialogBuilder(context);
        builder.setStyle(RabbitDialog.RabbitDialogBuilder.Style.CENTER_IN_WINDOW);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(false);
        builder.setTitle("休息一下");
        // Example: 100 questions with 37 done reads 63 left.
        builder.setMessage("共" + questionCount + "题，还剩" + (questionCount - doneCount) + "道题未做");
        builder.setPositiveText("继续答题");
        final RabbitDialog dialog = builder.build();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Adds the whole rest span to pausedDuration before waking the worker, so the next
                // tick already excludes it.
                pausedDuration += SystemClock.elapsedRealtime() - pauseStartTime;
                paused = false;
                synchronized (pauseLock) {
                    try {
                        pauseLock.notifyAll();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Frees the ad view if loadAd2 attached one.
                AdView ad = (AdView) dialog.getExtraView();
                if (ad != null) {
                    ad.destroy();
                }
                adShowing = false;
            }
        });
        loadAd2(context, dialog);
        dialog.show();
    }

    private void loadAd2(Context context, final RabbitDialog dialog) {
        final AdView adView = new AdView(context);
        AdOptions options = new AdOptions.Builder(91).build();
        AdManager.getInstance().loadAd(adView, options, new AdListener() {
            @Override
            public void onAdLoaded(List<AdItemHandler> list) {
                // Attaches the ad only if the dialog is still open when the ad loads, at full
                // width and wrapped height.
                if (dialog != null && dialog.isShowing()) {
                    dialog.setExtraView(adView, new ViewGroup.LayoutParams(-1, -2));
                }
            }

            @Override
            public void onReceiveError(Throwable throwable) {

            }

            @Override
            public void onAdDismiss() {

            }

            @Override
            public void onLeaveApp() {

            }
        });
    }

    /**
     * 通知更新预估成绩
     * @param score 成绩
     */
    private void broadcastPredictScore(int score) {
        // Sent through the local broadcast manager, so only receivers in this app process get it.
        Intent intent = new Intent("com.jiakao.action.UPDATE_PREDICT");
        intent.putExtra("com.jiakao.extra.PREDICT_TYPE", ExamPredictController.PredictType.Exam);
        intent.putExtra("com.jiakao.extra.CURRENT_EXAM_SCORE", score);
        AppRuntime.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * These getters and setters expose the timing and pause state, so a caller can read it and set
     * it before start.
     */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartRealtime() {
        return startRealtime;
    }

    public void setStartRealtime(long startRealtime) {
        this.startRealtime = startRealtime;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public long getPauseStartTime() {
        return pauseStartTime;
    }

    public void setPauseStartTime(long pauseStartTime) {
        this.pauseStartTime = pauseStartTime;
    }

    public long getPausedDuration() {
        return pausedDuration;
    }

    public void setPausedDuration(long pausedDuration) {
        this.pausedDuration = pausedDuration;
    }
}
