/*
 * Runs one practice or mock-exam session as an activity: each question is a page in a ViewPager,
 * and a completion page can be appended after the last question. Answers come back through
 * onAnswered and are written into the session's answer cards and PracticeStore. They also drive
 * the answer-card sliding panel, the optional progress bar and, in mode 7, an ExamCountdown. Every
 * helper reads and writes the one practiceData session. Panels talk back over a private EventBus
 * that initData creates, and the onEvent methods receive those events. onViewLoad must run
 * initData first, and it builds the UI and controllers only when there are questions. onPause then
 * saves the current index for each mode, and onSaveInstanceState and initData must mirror each
 * other's bundle keys.
 */
package com.zenranix.jiakao.android;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.mucang.android.comment.config.CommentOptions;
import cn.mucang.android.comment.view.CommentLayout;
import cn.mucang.android.core.config.CoreConfig;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.synchronization.SyncManager;
import cn.mucang.android.synchronization.style.CarStyle;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.controller.ExamPredictController;
import com.zenranix.jiakao.android.controller.practice.AnswerCardPanel;
import com.zenranix.jiakao.android.controller.practice.ExamCountdown;
import com.zenranix.jiakao.android.controller.practice.PracticeBuilder;
import com.zenranix.jiakao.android.controller.practice.PracticePanelManager;
import com.zenranix.jiakao.android.controller.practice.PracticeThemeManager;
import com.zenranix.jiakao.android.controller.practice.PracticeTipHelper;
import com.zenranix.jiakao.android.core.ui.dialog.RabbitDialog;
import com.zenranix.jiakao.android.data.AnswerCardData;
import com.zenranix.jiakao.android.data.ExamSession;
import com.zenranix.jiakao.android.data.ExamSession2;
import com.zenranix.jiakao.android.data.ExamType;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.PracticeThemeConfig;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.data.QuestionDataList;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.event.practice.ChangeProgressBarVisibilityEvent;
import com.zenranix.jiakao.android.event.practice.ChangeViewAnswerStatusEvent;
import com.zenranix.jiakao.android.event.practice.ClickDeleteButtonEvent;
import com.zenranix.jiakao.android.event.practice.ClickFavorButtonEvent;
import com.zenranix.jiakao.android.event.practice.ClickFinishViewAgainEvent;
import com.zenranix.jiakao.android.event.practice.ClickFinishViewErrorsEvent;
import com.zenranix.jiakao.android.event.practice.ClickFinishViewRightsEvent;
import com.zenranix.jiakao.android.event.practice.ClickSubmitExamButtonEvent;
import com.zenranix.jiakao.android.event.practice.CommentViewVisibleChangedEvent;
import com.zenranix.jiakao.android.event.practice.OnClickCardViewItemEvent;
import com.zenranix.jiakao.android.event.practice.StartSendCommentEvent;
import com.zenranix.jiakao.android.event.practice.SubmitExamEvent;
import com.zenranix.jiakao.android.event.practice.UpdateExamTimeLabelEvent;
import com.zenranix.jiakao.android.main.MainActivity;
import com.zenranix.jiakao.android.ui.PracticeProgressBar;
import com.zenranix.jiakao.android.ui.PracticeQuestionPanel;
import com.zenranix.jiakao.android.ui.PracticeQuestionView;
import com.zenranix.jiakao.android.ui.PracticeViewPager;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A practice screen that listens for its own top-bar clicks, radio toggles and answers. As a
 * Runnable its run method only refreshes the progress bar, so handleAnswer can post this activity
 * itself with a delay after a wrong answer.
 */
public class Practice2 extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, PracticeQuestionView.OnAnswerListener, Runnable {

    /**
     * The session that nearly every method reads. It is built by PracticeBuilder from the launch
     * intent, or rebuilt from the saved bundle in initData. Its answer-card list is indexed by
     * pager position, the same as its question list.
     */
    private ExamSession practiceData;

    /**
     * Pools and updates the question panels. It is created only in initController, so it exists
     * only when the session has questions.
     */
    private PracticePanelManager practiceController;

    /**
     * Stays null until initViewPager runs; releaseViews and onSaveInstanceState check it before
     * use.
     */
    private PracticeViewPager viewPager;

    /**
     * A fresh id for each activity instance, handed to every panel this activity obtains and to
     * each ChangeViewAnswerStatusEvent it posts.
     */
    private String practiceId = MiscUtils.generateId();

    /**
     * Holds the night-style flag, the saved practice indexes and the tag-index map;
     * savePracticeState ends with save() so changes persist.
     */
    private UserProfile appSettings;
    /**
     * A private bus rather than a shared one, registered to this activity in initEventBus and
     * unregistered and nulled in onDestroy.
     */
    private EventBus eventBus;

    /**
     * 对应的滑动布局控制器
     */
    private AnswerCardPanel slidingPanelController;

    /**
     * 考试控制类
     */
    private ExamCountdown examController;

    /**
     * Created only when the session has the timer flag on, so every use checks for null.
     */
    private PracticeProgressBar progressBar;

    /**
     * Set just before a page change the code makes itself (goToNextQuestion, a card click).
     * setPrimaryItem then logs it as an automatic switch instead of a manual swipe and clears the
     * flag.
     */
    private boolean skipNextScroll;

    /**
     * 模拟考试提示成绩不合格后用户选择继续答题，本次考试过程中不再提示
     */
    private boolean examScoreWarningShown;

    /**
     * 答对后等页面停止滑动时再更新进度条
     */
    private boolean needRefreshProgress;

    /**
     * ViewPager页数，显示做题完成页时为题目数加一
     */
    private int pageCount;

    /**
     * Becomes true once the settled page is the completion page. The adapter then serves the
     * completion view for every position, onCheckedChanged ignores toggles and the back button
     * skips the exit dialog.
     */
    private boolean inResultView;

    /**
     * Chooses what practiceAgain does. It is set when an undone-only practice is launched and when
     * refreshFinishView sees every card answered, and resetPractice clears it.
     */
    private boolean undoneListMode;

    /**
     * The most recently inflated completion page; refreshFinishView does nothing while it is null.
     */
    private View finishView;

    /**
     * Makes sure onPostResume expands the panel only once per activity.
     */
    private boolean firstResume = true;

    /**
     * 关闭后由上一个练习页自动重新做题
     */
    private boolean autoPracticeAgain;

    /**
     * Re-themes the screen when "action_update_theme" is broadcast. onClick sends that broadcast
     * after toggling night style, and this activity receives its own broadcast too.
     * applyTheme(true) skips the panel, so refreshTheme is called here directly.
     */
    private class ThemeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_update_theme".equals(intent.getAction())) {
                applyTheme(true);
                slidingPanelController.refreshTheme();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        // Picks a separate layout when AppHelper reports no Jelly Bean support; both layouts must
        // supply every view id this class looks up.
        if (AppHelper.supportsJellyBean()) {
            return R.layout.practice2;
        } else {
            return R.layout.practice2_low;
        }
    }

    @Override
    public String getStatName() {
        // Uses the exam name as the statistics name, so practiceData must already be set.
        return practiceData.getExamName();
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View contentView) {
        super.onViewLoad(savedInstanceState, contentView);
        // initData must come first: it creates the event bus and the session, and it sets
        // pageCount, which the adapter and initExam depend on.
        initData(savedInstanceState);
        initReceiver();
        // With no data or an empty question list, no UI or controllers are built. The later
        // lifecycle methods still dereference practiceData and slidingPanelController, so they
        // rely on this branch having run.
        if (practiceData != null && MiscUtils.isNotEmpty(practiceData.getQuestionList())) {
            // initUI sets the pager adapter, and its pages and page listener use
            // practiceController and slidingPanelController. initController has to finish in the
            // same call, before the pager lays out its pages.
            initUI();
            initController();
            initExam();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Only mode 6 with autoNext set opens the answer-card panel on the first resume. The 500
        // ms delay lets the first layout happen before expanding.
        if (firstResume && practiceData.getPracticeMode() == 6 && practiceData.isAutoNext()) {
            firstResume = false;
            CoreConfig.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    slidingPanelController.expandPanel();
                }
            }, 500L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The prediction broadcast goes out only when the activity is really closing, while the
        // position is saved on every pause.
        if (isFinishing()) {
            sendPredictUpdate();
        }
        // finish() runs before this pause. Any index reset that finish makes, such as lastIndex 0,
        // is therefore what gets saved here.
        savePracticeState();
    }

    @Override
    protected void onDestroy() {
        // Tear-down order: stop the countdown, return pooled panels, then detach from the bus and
        // the theme receiver registered in initReceiver.
        super.onDestroy();
        if (examController != null) {
            examController.onDestroy();
        }
        // releaseViews returns early when the pager was never built, as happens for an empty
        // session.
        releaseViews();
        eventBus.unregister(this);
        eventBus = null;
        LogUtils.e("jiakao_dev", "Practice2.onDestroy()....");
        unregisterReceiver(themeReceiver);
    }

    private void initEventBus() {
        // A new bus for each instance. Events posted by another Practice2, such as a child
        // undone-list screen, never reach this one.
        eventBus = new EventBus();
        eventBus.register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every key written here is read back under the same name in initData, and some names
        // differ from the getter they store. For example "answerTagId" holds getCorrectCount,
        // "doneCount" holds getErrorCount and "isExam" holds isReverseOrder. Renaming a key on one
        // side only loses that value on restore.
        outState.putParcelable("dataList", new QuestionDataList(practiceData.getQuestionList()));
        outState.putInt("practiceMode", practiceData.getPracticeMode());
        outState.putBoolean("viewAnswer", practiceData.isViewAnswer());
        // The timing fields are written only when a countdown exists, which happens only in mode
        // 7. initData reads them back only for that mode.
        if (examController != null) {
            outState.putLong("examStartTime", examController.getStartRealtime());
            outState.putLong("examNaturalStartTime", examController.getStartTime());
            outState.putBoolean("examPaused", examController.isPaused());
            long lastPauseTime = examController.getPauseStartTime();
            outState.putLong("lastPauseTime", lastPauseTime);
            outState.putLong("examPauseDurationTime", examController.getPausedDuration());
            // The exam time limit travels in the session's progress field, which ExamCountdown
            // receives as its limit.
            outState.putInt("examTimeLimit", practiceData.getProgress());
            outState.putSerializable("answerCardDataList", (ArrayList) practiceData.getAnswerCards());
            outState.putBoolean("isExam",practiceData.isReverseOrder());
            outState.putBoolean("isRealExam",practiceData.isRandomOrder());
        }
        // Falls back to the stored last index when the pager was never created.
        outState.putInt("currentIndex", viewPager != null ? viewPager.getCurrentItem() : practiceData.getLastIndex());
        outState.putInt("answerTagId", practiceData.getCorrectCount());
        outState.putInt("doneCount", practiceData.getErrorCount());
        outState.putBoolean("showAnswerCardResultPanel", practiceData.isAutoNext());
        // getBytes uses the platform default charset, UTF-8 on Android, matching the UTF-8 decode
        // in initData.
        outState.putByteArray("practiceName", practiceData.getExamName().getBytes());
        outState.putBoolean("canClearAnswerCard", practiceData.isCollectMode());
        outState.putSerializable("examType", practiceData.getExamType());
        outState.putBoolean("showPracticeProgress", practiceData.isTimerEnabled());
        outState.putBoolean("showPracticeExitDialog", practiceData.isShuffled());
        outState.putBoolean("shouldShowPracticeFinishView", practiceData.isSubmitted());
        outState.putBoolean("isJustShowUndoneQuestions", practiceData.isPaused());
        outState.putString("customTitleName", practiceData.getStartDate());
        LogUtils.i("jiakao_dev", "onSaveInstanceState");
    }

    /**
     * Builds practiceData either fresh from the intent or from a saved bundle. In both cases it
     * finishes with updatePageCount, so the adapter has a page count before the pager exists.
     */
    private void initData(Bundle savedInstanceState) {
        appSettings = MyApplication.getInstance().getSettings();
        // The bus must exist before an ExamCountdown is restored below, because the countdown is
        // constructed with it.
        initEventBus();
        if (savedInstanceState == null) {
            // Defaults to mode 1 when the intent carries no mode.
            int practiceMode = getIntent().getIntExtra("__pratice_mode__", 1);
            practiceData = PracticeBuilder.getInstance().buildPracticeParams(practiceMode, getIntent());
        } else {
            // Restore path: each field is read under the key onSaveInstanceState wrote. Missing
            // booleans fall back to the defaults given here, for example true for autoNext and
            // collectMode.
            practiceData = new ExamSession();
            QuestionDataList cacheQuestionList = (QuestionDataList) savedInstanceState.getParcelable("dataList");
            if (cacheQuestionList != null) {
                practiceData.setQuestionList(cacheQuestionList.getQuestionList());
            }
            practiceData.setPracticeMode(savedInstanceState.getInt("practiceMode"));
            practiceData.setViewAnswer(savedInstanceState.getBoolean("viewAnswer"));
            practiceData.setLastIndex(savedInstanceState.getInt("currentIndex"));
            practiceData.setCorrectCount(savedInstanceState.getInt("answerTagId"));
            practiceData.setAutoNext(savedInstanceState.getBoolean("showAnswerCardResultPanel", true));
            practiceData.setCollectMode(savedInstanceState.getBoolean("canClearAnswerCard", true));
            practiceData.setErrorCount(savedInstanceState.getInt("doneCount"));
            // The name is restored only when bytes were saved; a decode failure leaves the exam
            // name unset.
            byte[] nameByteArray = savedInstanceState.getByteArray("practiceName");
            if (nameByteArray != null) {
                try {
                    practiceData.setExamName(new String(nameByteArray, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            practiceData.setExamType((ExamType) savedInstanceState.getSerializable("examType"));
            // In mode 7 the countdown is rebuilt here with its saved start times, pause flag and
            // paused duration. initExam then reuses this object instead of creating a new one.
            if (practiceData.getPracticeMode() == 7) {
                practiceData.setProgress(savedInstanceState.getInt("examTimeLimit"));
                examController = new ExamCountdown(eventBus, practiceData.getProgress());
                examController.setStartRealtime(savedInstanceState.getLong("examStartTime"));
                examController.setStartTime(savedInstanceState.getLong("examNaturalStartTime"));
                examController.setPaused(savedInstanceState.getBoolean("examPaused", false));
                examController.setPauseStartTime(savedInstanceState.getLong("lastPauseTime", 0L));
                examController.setPausedDuration(savedInstanceState.getLong("examPauseDurationTime", 0L));
                practiceData.setAnswerCards(
                        (List<AnswerCardData>) savedInstanceState.getSerializable("answerCardDataList"));
                practiceData.setReverseOrder(savedInstanceState.getBoolean("isExam"));
                practiceData.setRandomOrder(savedInstanceState.getBoolean("isRealExam"));
            }
            // Modes other than 7 never save answer cards, so they are rebuilt from the mode, the
            // correct-count field and the restored question list.
            if (practiceData.getAnswerCards() == null) {
                List<AnswerCardData> answerCards =
                        PracticeBuilder.getInstance().buildAnswerCards(practiceData.getPracticeMode(),
                        practiceData.getCorrectCount(), practiceData.getQuestionList());
                practiceData.setAnswerCards(answerCards);
            }
            practiceData.setTimerEnabled(savedInstanceState.getBoolean("showPracticeProgress", false));
            practiceData.setShuffled(savedInstanceState.getBoolean("showPracticeExitDialog", false));
            practiceData.setSubmitted(savedInstanceState.getBoolean("shouldShowPracticeFinishView", false));
            practiceData.setPaused(savedInstanceState.getBoolean("isJustShowUndoneQuestions", false));
            practiceData.setStartDate(savedInstanceState.getString("customTitleName"));
        }
        // Must follow setting the question list and the submitted flag, because both decide the
        // page count.
        updatePageCount();
    }

    private ThemeChangeReceiver themeReceiver;

    /**
     * Registered even when the session turns out empty; onDestroy unregisters it.
     */
    private void initReceiver() {
        themeReceiver = new ThemeChangeReceiver();
        IntentFilter filter = new IntentFilter("action_update_theme");
        registerReceiver(themeReceiver, filter);
    }

    /**
     * One extra page holds the completion view once the session is submitted; for example, 20
     * questions submitted gives 21 pages, and page 20 is the completion page.
     */
    private void updatePageCount() {
        if (practiceData.isSubmitted()) {
            pageCount = practiceData.getQuestionList().size() + 1;
        } else {
            pageCount = practiceData.getQuestionList().size();
        }
    }

    /**
     * Builds the views in dependency order. The pager comes first, then the top bar, then the
     * progress bar if the timer is on. applyTheme runs last so the progress bar, if created, also
     * gets night mode.
     */
    private void initUI() {
        // 隐藏通用标题栏
        findViewById(R.id.common_header).setVisibility(View.GONE);
        initViewPager();
        initTopBar();
        if (practiceData.isTimerEnabled()) {
            initProgressBar();
        }
        // Passes true because the controllers do not exist yet; applyTheme(false) would call into
        // practiceController and slidingPanelController.
        applyTheme(true);
        PracticeTipHelper.showSlidingTip(this);
        // This overlay becomes visible while the comment panel is shown
        // (setProgressVisible(false)); tapping it collapses the panel in onClick.
        findViewById(R.id.main_content_hide_view).setOnClickListener(this);
    }

    private void initController() {
        practiceController = new PracticePanelManager();
        // The panel receives the session's answer-card list along with the mode and the retry
        // flag, and it is what countRightAndError counts from later.
        slidingPanelController = new AnswerCardPanel(eventBus,
                (SlidingUpPanelLayout) findViewById(R.id.sliding_layout), practiceData.getAnswerCards(),
                practiceData.getPracticeMode(), practiceData.isCanRetry());
        // Mode 14 opens the comment view from the start, and
        // onEvent(CommentViewVisibleChangedEvent) then leaves it alone.
        if (practiceData.getPracticeMode() == 14) {
            setPanelVisible(true);
        }
    }

    private void initExam() {
        // Only mode 7 runs a countdown; the view-answer radio group is replaced by the time label
        // that UpdateExamTimeLabelEvent fills.
        if (practiceData.getPracticeMode() == 7) {
            if (examController == null) {
                examController = new ExamCountdown(eventBus, practiceData.getProgress());
            }
            findViewById(R.id.practice_top_radio_group).setVisibility(View.GONE);
            findViewById(R.id.practice_exam_time_text).setVisibility(View.VISIBLE);
            // The countdown starts with the question count and the session's error-count field,
            // which onAnswered raises as answers come in.
            examController.start(this, practiceData.getQuestionList().size(), practiceData.getErrorCount());
        }
    }

    private void initTopBar() {
        findViewById(R.id.practice_back).setOnClickListener(this);
        findViewById(R.id.practice_night_theme).setOnClickListener(this);
        // The button is checked before the listener is attached below, so onCheckedChanged is not
        // triggered by this initial state.
        if (practiceData.getPracticeMode() == 14) {
            ((RadioButton) findViewById(R.id.practice_right_switch_btn)).setChecked(true);
        }
        RadioGroup radioGroup = ((RadioGroup) findViewById(R.id.practice_top_radio_group));
        radioGroup.setOnCheckedChangeListener(this);
        // A non-null start date (restored from "customTitleName") is shown as the title in place
        // of the radio group.
        if (practiceData.getStartDate() != null) {
            ((TextView) findViewById(R.id.practice_exam_time_text)).setText(practiceData.getStartDate());
            radioGroup.setVisibility(View.GONE);
            findViewById(R.id.practice_exam_time_text).setVisibility(View.VISIBLE);
        }
    }

    private void initProgressBar() {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The maximum is the question count, and
        // updateProgress sets the current value from the answered cards.
        progressBar = new PracticeProgressBar(this);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        progressBar.setMaxProgress(practiceData.getQuestionList().size());
        updateProgress();
        // Measuring with UNSPECIFIED gives the bar's natural height before it is attached, which
        // the margin below needs.
        progressBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int height = progressBar.getMeasuredHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
        lp.gravity = Gravity.BOTTOM;
        // Centers the bar on the top edge of the collapsed panel. For example, a 120 px panel and
        // a 20 px bar give a 110 px bottom margin, so the bar spans 110 to 130 px from the bottom.
        lp.bottomMargin = ((SlidingUpPanelLayout) findViewById(R.id.sliding_layout)).getPanelHeight() - height / 2;
        addContentView(progressBar, lp);
    }

    /**
     * Swaps top-bar icons, switch drawables and text colors between the night and day resources.
     */
    private void applyTopBarTheme() {
        ImageView backView = (ImageView) findViewById(R.id.practice_back);
        ImageView nightThemeButton = (ImageView) findViewById(R.id.practice_night_theme);
        // rightButton holds practice_left_switch_btn and leftButton holds
        // practice_right_switch_btn. Each gets the drawable whose name matches its view id.
        RadioButton rightButton = (RadioButton) findViewById(R.id.practice_left_switch_btn);
        RadioButton leftButton = (RadioButton) findViewById(R.id.practice_right_switch_btn);
        TextView timeText = (TextView) findViewById(R.id.practice_exam_time_text);
        if (appSettings.isNightStyle()) {
            backView.setImageResource(R.drawable.jiakao_header_icon_back_night);
            nightThemeButton.setImageResource(R.drawable.header_icon_day_night);

            rightButton.setBackgroundResource(R.drawable.practice_left_switch_btn_night);
            rightButton.setTextColor(getResources().getColorStateList(R.color.practice_switch_btn_color_night));

            leftButton.setBackgroundResource(R.drawable.practice_right_switch_btn_night);
            leftButton.setTextColor(getResources().getColorStateList(R.color.practice_switch_btn_color_night));

            findViewById(R.id.practice_tool_bar).setBackgroundResource(R.color.jiakao_practice_main_bg_color_night);

            timeText.setTextColor(getResources().getColor(R.color.jiakao_practice_content_text_color_night));
        } else {
            backView.setImageResource(R.drawable.jiakao_header_icon_back_day);
            nightThemeButton.setImageResource(R.drawable.header_icon_night_day);

            rightButton.setBackgroundResource(R.drawable.practice_left_switch_btn_day);
            rightButton.setTextColor(getResources().getColorStateList(R.color.practice_switch_btn_color_day));

            leftButton.setBackgroundResource(R.drawable.practice_right_switch_btn_day);
            leftButton.setTextColor(getResources().getColorStateList(R.color.practice_switch_btn_color_day));

            findViewById(R.id.practice_tool_bar).setBackgroundResource(R.color.jiakao_practice_main_bg_color_day);

            timeText.setTextColor(getResources().getColor(R.color.jiakao_practice_content_text_color_day));
        }
    }

    private void initViewPager() {
        viewPager = (PracticeViewPager) findViewById(R.id.main_panel);
        // The page listener is added before the adapter so it sees the first settle.
        // setCurrentItem then restores the saved position.
        viewPager.addOnPageChangeListener(new PracticePageChangeListener());
        viewPager.setAdapter(new PracticePagerAdapter());
        viewPager.setCurrentItem(practiceData.getLastIndex());
    }

    /**
     * Re-themes the screen chrome and the completion page. Question panels and the answer card are
     * refreshed only when beforeshowComment is false, because those controllers may not exist yet
     * or are refreshed by the caller.
     */
    private void applyTheme(boolean beforeshowComment) {
        if (appSettings.isNightStyle()) {
            findViewById(R.id.practice_tool_bar_line).setBackgroundColor(0xff282f3a);
            findViewById(R.id.practice_page_shadow).setBackgroundResource(R.drawable.jiakao_practice_page_sliding_shadow_night);
            setStatusBarColor(getResources().getColor(R.color.jiakao_practice_main_bg_color_night));
        } else {
            findViewById(R.id.practice_tool_bar_line).setBackgroundColor(0xffe0e0e0);
            findViewById(R.id.practice_page_shadow).setBackgroundResource(R.drawable.jiakao_practice_page_sliding_shadow_day);
            setStatusBarColor(getResources().getColor(R.color.jiakao_practice_main_bg_color_day));
        }
        if (progressBar != null) {
            progressBar.setNightMode(appSettings.isNightStyle());
        }
        applyTopBarTheme();
        // 刷新做题完成页面
        refreshFinishView();
        if (!beforeshowComment) {
            // 刷新题目页面和答题卡的主题
            practiceController.postUpdatePracticeTheme();
            slidingPanelController.refreshTheme();
        }
    }

    private void handleAnswer(Question q, boolean isRight) {
        // Exam mode passes a null question, so nothing is stored. In mode 5 only questions still
        // marked as errors in PracticeStore are saved.
        if (q != null && (practiceData.getPracticeMode() != 5
            || PracticeStore.isErrorQuestion(q.getQuestionId()))) {
            PracticeStore.saveAnswerCard(q.getQuestionId(), practiceData.getCorrectCount(), q.getSelectedIndex()
                    , isRight);
        }
        // The card at the current pager position is assumed to belong to the answered question,
        // which relies on cards and questions keeping the same order.
        AnswerCardData answerCardData = practiceData.getAnswerCards().get(viewPager.getCurrentItem());
        answerCardData.setLastError(!isRight);
        // A right answer is followed by an automatic page turn. Its progress update waits until
        // the pager is idle, via needRefreshProgress in the page listener. A wrong answer stays on
        // the page and refreshes after 100 ms through run().
        if (isRight) {
            answerCardData.setRightCount(answerCardData.getRightCount() + 1);
            slidingPanelController.refreshCounts();
            needRefreshProgress = true;
        } else {
            answerCardData.setErrorCount(answerCardData.getErrorCount() + 1);
            slidingPanelController.refreshCounts();
            CoreConfig.postOnUiThread(this, 100L);
        }
        // The tip text is rebuilt from the panel's counts after this card changed and is posted to
        // the panels.
        String tips = buildTipsText();
        practiceController.postUpdateTipsContent(tips);
    }

    private void updateProgress() {
        if (progressBar != null) {
            progressBar.setProgress(countAnsweredQuestions());
        }
    }

    /**
     * Counts cards with at least one right or wrong attempt; cards with counts (1,0), (0,0) and
     * (0,2) give 2.
     */
    private int countAnsweredQuestions() {
        int doneCount = 0;
        for (AnswerCardData answerCardData : practiceData.getAnswerCards()) {
            int ex = answerCardData.getRightCount() + answerCardData.getErrorCount();
            doneCount = ex > 0 ? doneCount + 1 : doneCount;
        }
        return doneCount;
    }

    /**
     * Saves lastIndex in the place each mode keeps it. Modes 3 and 2 use settings fields, with
     * mode 2 also synced, and mode 1 uses savePageIndex. Modes 8, 9, 10, 11 and 13 are synced
     * through SyncManager, with mode 8 also kept in the tag map. Settings are saved for every
     * mode.
     */
    private void savePracticeState() {
        int lastIndex = practiceData.getLastIndex();
        if (practiceData.getPracticeMode() == 3) {
            appSettings.setMode3LastIndex(lastIndex);
            appSettings.commitPracticeIndex();
        } else if (practiceData.getPracticeMode() == 2) {
            appSettings.setMode2LastIndex(lastIndex);
            SyncManager.getInstance().syncMode2Index(lastIndex + "", AppHelper.getKemuStyle2(), AppHelper.getCarStyle2());
            appSettings.commitPracticeIndex();
        }
        if (practiceData.getPracticeMode() == 1) {
            savePageIndex();
        }
        if (practiceData.getPracticeMode() == 8) {
            // Mode 8 updates the local tag map only when a tag id was passed, but it syncs either
            // way, sending "-100" when none was.
            int chapter = getIntent().getIntExtra("__tag_id__", -100);
            if (chapter != -100) {
                HashMap<Integer, Integer> tagMap = appSettings.getTagIndexMap();
                tagMap.put(chapter, lastIndex);
                appSettings.setTagIndexMap(tagMap);
            }
            SyncManager.getInstance().syncTagIndex(lastIndex + "", chapter + "", AppHelper.getKemuStyle2(),
                    AppHelper.getCarStyle2());
        }
        if (practiceData.getPracticeMode() == 9) {
            // Modes 9 and 11 read the knowledge id from the intent and default it to 1.
            int knowledgeId = getIntent().getIntExtra("intent_knowledge_id", 1);
            SyncManager.getInstance().syncKnowledgeIndex(String.valueOf(lastIndex), String.valueOf(knowledgeId), AppHelper.getKemuStyle2(),
                    AppHelper.getCarStyle2());
        }else if(practiceData.getPracticeMode()==10){
            SyncManager.getInstance().syncVipIndex(String.valueOf(lastIndex), AppHelper.getKemuStyle2(),
                    AppHelper.getCarStyle2());
        }else if(practiceData.getPracticeMode()==13){
            SyncManager.getInstance().syncMode13Index(String.valueOf(lastIndex), AppHelper.getKemuStyle2(),
                    AppHelper.getCarStyle2());
        }
        if(practiceData.getPracticeMode()==11){
            int id = getIntent().getIntExtra("intent_knowledge_id", 1);
            SyncManager.getInstance().syncVipKnowledgeIndex(String.valueOf(lastIndex), String.valueOf(id), AppHelper.getKemuStyle2(),
                    AppHelper.getCarStyle2());
        }
        appSettings.save();
    }

    /**
     * Stores the index under a key built from city, chapter and section in the "-pageIndex-"
     * preferences. With chapter 3 and section 0 the key ends in ":3:0". apply() writes
     * asynchronously.
     */
    private void savePageIndex() {
        int index = practiceData.getLastIndex();
        int chapterId = getIntent().getIntExtra("__chapter__", 1);
        int sectionId = getIntent().getIntExtra("__section__", 0);

        String cityName = appSettings.getCityName();

        SharedPreferences preferences = getSharedPreferences("-pageIndex-", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(cityName + ":" + chapterId + ":" + sectionId, index);
        editor.apply();
        SyncManager.getInstance().syncChapterIndex(index + "", chapterId + "", AppHelper.getCarStyle2());
    }

    private void goToNextQuestion() {
        // The target is taken from the current page now, and the move happens 100 ms later.
        final int nextIndex = viewPager.getCurrentItem() + 1;
        CoreConfig.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bound includes the completion page when one is appended. For example, 10
                // submitted questions give pageCount 11, so from index 9 the pager moves to page
                // 10. Past the end only a message appears, and only when isReverseOrder is set.
                if (nextIndex < pageCount) {
                    skipNextScroll = true;
                    // Asks the custom pager for a fast scroll before the animated move, and
                    // skipNextScroll marks the move as automatic for the analytics in
                    // setPrimaryItem.
                    viewPager.requestFastScroll();
                    viewPager.setCurrentItem(nextIndex, true);
                } else {
                    if (practiceData.isReverseOrder()) {
                        showMessage("已到最后一题！");
                    }
                }
            }
        }, 100L);
    }

    /**
     * b selects the error tip (true) or the favorite tip (false). Each is shown only when
     * AppHelper.isFirstShare returns true for its key.
     */
    private void showTipsDialog(boolean b) {
        String key = b ? "showTipsAfterError" : "showTipsAfterFavor";
        if (AppHelper.isFirstShare(key, true)) {
            RabbitDialog.RabbitDialogBuilder builder = new RabbitDialog.RabbitDialogBuilder(this);
            builder.setStyle(RabbitDialog.RabbitDialogBuilder.Style.CENTER_IN_WINDOW);
            builder.setNightStyle(appSettings.isNightStyle());
            final Dialog dialog;
            View customView;
            if (b) {
                customView = View.inflate(this, R.layout.practice_error_tips_dialog, null);
            } else {
                customView = View.inflate(this, R.layout.practice_favor_tips_dialog, null);
            }
            if (appSettings.isNightStyle()) {
                customView.findViewById(R.id.night_style_frame).setVisibility(View.VISIBLE);
            }
            ImageView imageView = (ImageView) customView.findViewById(R.id.image);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            DisplayMetrics displayMetrics = DisplayUtils.getCurrentDisplayMetrics();
            // The image fills the dialog width minus 40 dp and its own margins. Its height is
            // 0.51082253 of that width: a 1080 px screen at density 3 with zero margins gives w =
            // 960 and h = 490.
            int w = (int) (displayMetrics.widthPixels - AppHelper.dpToPx(40.0F) -
                    lp.leftMargin - lp.rightMargin);
            lp.width = w;
            lp.height = (int) (0.51082253f * w);
            imageView.setLayoutParams(lp);

            builder.setCustomView(customView);
            dialog = builder.create();
            customView.findViewById(R.id.btn_ok)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Recounts wrong answers from the questions themselves: finished and not matching the answer
     * index. This is separate from practiceData.getErrorCount, which onAnswered raises.
     */
    private int getErrorCount() {
        int errorCount = 0;
        for (Question question : practiceData.getQuestionList()) {
            if (question.isFinished() && question.getAnswerIndex() != question.getSelectedIndex()) {
                errorCount++;
            }
        }
        return errorCount;
    }

    /**
     * Same scan as getErrorCount, counting finished questions whose selection matches the answer.
     */
    private int getRightCount() {
        int rightCount = 0;
        for (Question question : practiceData.getQuestionList()) {
            if (question.isFinished() && question.getAnswerIndex() == question.getSelectedIndex()) {
                rightCount++;
            }
        }
        return rightCount;
    }

    /**
     * 模拟考试成绩已不合格时，询问用户交卷还是继续答题
     */
    private void showExamFailDialog(int wrongCount) {
        RabbitDialog.RabbitDialogBuilder builder = new RabbitDialog.RabbitDialogBuilder(this);
        // The score shown is the current exam score, counting only questions already answered.
        builder.setMessage(String.format("您已答错了%d题，考试得分%d分，成绩不合格，是否继续答题？", wrongCount, calcExamScore()));
        builder.setCanceledOnTouchOutside(false);
        builder.setStyle(RabbitDialog.RabbitDialogBuilder.Style.CENTER_IN_WINDOW);
        builder.setNightStyle(appSettings.isNightStyle());
        builder.setLeftButtonText("交卷");
        builder.setRightButtonText("继续答题");
        builder.setDialogCallback(new RabbitDialog.DialogCallback() {
            @Override
            public void onLeftClick() {
                // 不及格，交卷
                if (appSettings.isKemuOne()) {
                    AppHelper.onEvent("驾考首页-科目一-模拟考试-错了11题（交卷）");
                } else {
                    AppHelper.onEvent("驾考首页-科目四-模拟考试-错了11题（交卷）");
                }
                // Submits with result data built at click time, so the score reflects the answers
                // so far.
                examController.submitExam(createResultData());
            }

            @Override
            public void onRightClick() {
                // 继续答题
                examScoreWarningShown = true;
                // With examScoreWarningShown set, onAnswered skips the score check for the rest of
                // this session and just advances.
                goToNextQuestion();
            }
        });

        builder.create().show();
    }

    /**
     * Sums points for correct answers and skips unanswered questions (selected index 0). A list of
     * exactly 50 questions gives 2 points each. Otherwise app types 4 and 5 give 2 for option type
     * 2 and 1 for others, and any other type gives 1. For example, 45 right out of 50 gives 90.
     */
    private int calcExamScore() {
        int type = appSettings.getAppType();
        int score = 0;
        for (Question question : practiceData.getQuestionList()) {
            if (question.getSelectedIndex() == 0) {
                continue;
            }
            if (question.getSelectedIndex() == question.getAnswerIndex()) {
                if (practiceData.getQuestionList().size() == 50) {
                    score += 2;
                } else if (type == 4 || type == 5) {
                    if (question.getOptionType() == 2) {
                        score += 2;
                    } else {
                        score += 1;
                    }
                } else {
                    score += 1;
                }
            }
        }
        return score;
    }

    /**
     * Mirrors calcExamScore but sums the points lost to wrong answers. onAnswered subtracts this
     * from 100 to get the highest score still reachable. For example, 6 wrong in a 50-question
     * paper leaves 88.
     */
    private int calcWrongScore() {
        int type = appSettings.getAppType();
        int score = 0;
        for (Question question : practiceData.getQuestionList()) {
            if (question.getSelectedIndex() == 0) {
                continue;
            }
            if (question.getSelectedIndex() != question.getAnswerIndex()) {
                if (practiceData.getQuestionList().size() == 50) {
                    score += 2;
                } else if (type == 4 || type == 5) {
                    if (question.getOptionType() == 2) {
                        score += 2;
                    } else {
                        score += 1;
                    }
                } else {
                    score += 1;
                }
            }
        }
        return score;
    }

    private void submitPractice() {
        // With no answers counted, back out to MainActivity instead of finishing the exam.
        // Otherwise the countdown, which only exists in mode 7, finishes it with false.
        if (practiceData.getErrorCount() == 0) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            examController.finishExam(createResultData(), false);
        }
    }

    /**
     * Packs the result for the countdown to report. The done count comes from the session's
     * error-count field and the error count from a fresh scan; the question list is passed as the
     * same list object.
     */
    private ExamSession2 createResultData() {
        ExamSession2 practiceData2 = new ExamSession2(this);
        practiceData2.setDoneCount(practiceData.getErrorCount());
        practiceData2.setCanRetry(false);
        practiceData2.setExamId(-1);
        practiceData2.setErrorCount(getErrorCount());
        practiceData2.setScore(calcExamScore());
        practiceData2.setExamType(practiceData.getExamType());
        practiceData2.setQuestionList(practiceData.getQuestionList());
        return practiceData2;
    }

    private void sendPredictUpdate() {
        // Only non-exam sessions with at least one answer trigger a local prediction update.
        if (practiceData.getPracticeMode() != 7 && practiceData.getErrorCount() > 0) {
            Intent intent = new Intent("com.jiakao.action.UPDATE_PREDICT");
            intent.putExtra("com.jiakao.extra.PREDICT_TYPE", ExamPredictController.PredictType.Practice);
            android.support.v4.content.LocalBroadcastManager.getInstance(CoreConfig.getContext()).sendBroadcast(intent);
        }
    }

    private void removeCurrentQuestion() {
        // The caller has already removed the question at this position, so the matching card is
        // removed at the same index to keep both lists aligned. The page count shrinks by one.
        practiceData.getAnswerCards().remove(viewPager.getCurrentItem());
        pageCount--;
        if (MiscUtils.isEmpty(practiceData.getQuestionList())) {
            int oldCurrent = practiceData.getLastIndex();

            // Setting the same adapter again, together with getItemPosition returning
            // POSITION_NONE, makes the pager rebuild every page against the shortened list.
            viewPager.setAdapter(viewPager.getAdapter());
            viewPager.setCurrentItem(oldCurrent, false);
            this.finish();
        } else {
            // The stored last index is restored after the rebuild, and the answer card and
            // progress maximum follow the new card count.
            int oldCurrent = practiceData.getLastIndex();

            viewPager.setAdapter(viewPager.getAdapter());
            viewPager.setCurrentItem(oldCurrent, false);
            if (progressBar != null) {
                progressBar.setMaxProgress(practiceData.getAnswerCards().size());
            }
            slidingPanelController.goToPosition(viewPager.getCurrentItem(), false);
            slidingPanelController.rebuildRecyclerData();
        }
        MiscUtils.showToast("题目已移除");
    }

    /**
     * Returns live question panels to the pool before clearing the pager, then lets the controller
     * release its resources.
     */
    private void releaseViews() {
        if (viewPager == null) {
            return;
        }
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View view = viewPager.getChildAt(i);
            if (view instanceof PracticeQuestionPanel) {
                practiceController.recycleQuestionPanel((PracticeQuestionPanel) view);
            }
        }
        viewPager.removeAllViews();
        practiceController.destroy();
    }

    /**
     * Returns false without showing anything when no question has a selection, so doButtonLeft
     * falls back to the normal back action. The dialog covers the screen width and the height
     * minus the status bar.
     */
    private boolean showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.jiakao__dialog);
        View practice_exit_panel = View.inflate(this, R.layout.practice_exit_dialog, null);
        DisplayMetrics currentDisplayMetrics = DisplayUtils.getCurrentDisplayMetrics();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(practice_exit_panel, new ViewGroup.LayoutParams(currentDisplayMetrics.widthPixels,
                DisplayUtils.getCurrentDisplayMetrics().heightPixels - MiscUtils.getStatusBarHeight()));
        TextView contentText = ((TextView) practice_exit_panel.findViewById(R.id.practice_exit_dialog_content_text));

        int rightCount = getRightCount();
        int errorCount = getErrorCount();
        if (rightCount + errorCount == 0) {
            return false;
        }

        // The first number is the session's error-count field (raised per answer in onAnswered);
        // the other two come from scanning the questions.
        String s = String.format("您本次做了%d道题，做对%d道题，做错%d道题~", practiceData.getErrorCount(),
                rightCount,
                errorCount);
        contentText.setText(s);
        if (appSettings.isNightStyle()) {
            practice_exit_panel.findViewById(R.id.night_style_frame).setVisibility(View.VISIBLE);
        }

        // Tapping anywhere on the panel outside its buttons dismisses the dialog.
        practice_exit_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        practice_exit_panel.findViewById(R.id.practice_exit_dialog_view_errors).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewErrorQuestions();
                        dialog.dismiss();
                    }
                }
        );
        practice_exit_panel.findViewById(R.id.practice_exit_dialog_view_rights).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewRightQuestions();
                        dialog.dismiss();
                    }
                }
        );
        practice_exit_panel.findViewById(R.id.practice_exit_dialog_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaving goes through this class's finish override, so result data and
                        // the answer-card reset still apply.
                        Practice2.this.finish();
                        dialog.dismiss();
                    }
                }
        );

        dialog.show();

        return true;
    }

    /**
     * Collects questions with a non-zero, wrong selection and opens them as a separate list
     * practice. An empty result shows a toast instead.
     */
    private void viewErrorQuestions() {
        if (getErrorCount() == 0) {
            MiscUtils.showToast("当前错题为空！");
        } else {
            List<Question> questionList = new ArrayList<Question>();
            for (Question question : practiceData.getQuestionList()) {
                int selectedIndex = question.getSelectedIndex();
                if (selectedIndex != 0 && selectedIndex != question.getAnswerIndex()) {
                    questionList.add(question);
                }
            }
            QuestionDataList dataList = new QuestionDataList(questionList);
            startListPractice(dataList, "我的错题");
        }
    }

    /**
     * Same as viewErrorQuestions but collects questions whose selection matches the answer.
     */
    private void viewRightQuestions() {
        if (getRightCount() == 0) {
            MiscUtils.showToast("当前对题为空！");
        } else {
            List<Question> rightQuestionList = new ArrayList<Question>();
            for (Question question : practiceData.getQuestionList()) {
                int selectedIndex = question.getSelectedIndex();
                if (selectedIndex != 0 && selectedIndex == question.getAnswerIndex()) {
                    rightQuestionList.add(question);
                }
            }
            QuestionDataList dataList = new QuestionDataList(rightQuestionList);
            startListPractice(dataList, "我的对题");
        }
    }

    /**
     * 开始列表模式
     */
    private void startListPractice(QuestionDataList questionDataList, String titleName) {
        // Opens a new Practice2 in mode 6 with the chosen questions, no answer-card result panel
        // and the given title, then closes this screen.
        Intent intent = new Intent(this, Practice2.class);
        intent.putExtra("__pratice_mode__", 6);
        intent.putExtra("__view_answer_data_list__", questionDataList);
        intent.putExtra("intent_show_answer_card_reslut_panel", false);
        intent.putExtra("intent_custom_title_name", titleName);
        startActivity(intent);
        this.finish();
    }

    /**
     * With cards unanswered outside undone-list mode, the unanswered questions open in a child
     * screen. A child screen (isPaused) instead asks its parent to restart and closes. In any
     * other case the session restarts in place. For example, 7 of 10 cards answered opens a child
     * with 3 questions.
     */
    private void practiceAgain() {
        int[] status = slidingPanelController.countRightAndError();
        boolean answeredAll = status[0] + status[1] == practiceData.getAnswerCards().size();
        if (!undoneListMode && !answeredAll) {
            startUndonePractice();
        } else if (practiceData.isPaused()) {
            autoPracticeAgain = true;
            finish();
        } else {
            resetPractice();
        }
    }

    private void resetPractice() {
        // Clears every answer in memory, in the panels, the answer card and PracticeStore. It then
        // returns to the first page and drops the completion page.
        inResultView = false;
        undoneListMode = false;
        for (Question question : practiceData.getQuestionList()) {
            question.setFinished(false);
            question.setSelectedIndex(0);
        }
        practiceController.postClearAnswerCardDatas();
        slidingPanelController.resetAnswers();
        // The store reset is keyed by the correct-count field, the same value handleAnswer saves
        // cards under and finish resets.
        PracticeStore.resetAnswerCards(practiceData.getCorrectCount());
        practiceData.setLastIndex(0);
        updatePageCount();
        practiceController.postRemoveFinishView();
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);
            setPanelVisible(false);
        }
        practiceData.setErrorCount(0);
        slidingPanelController.clearCards();
        // Re-setting the adapter rebuilds all pages with the cleared answers and the recalculated
        // pageCount.
        viewPager.setAdapter(viewPager.getAdapter());
    }

    private void startUndonePractice() {
        // Set before launching, so the completion page and practiceAgain treat this session as
        // having had its undone pass.
        undoneListMode = true;
        Intent intent = new Intent(this, Practice2.class);
        intent.putExtra("__pratice_mode__", practiceData.getPracticeMode());
        intent.putExtra("intent_just_show_undone", true);
        intent.putExtra("intent_just_show_undone_data_list", buildUndoneList());
        intent.putExtra("__chapter__", getIntent().getIntExtra("__chapter__", 1));
        intent.putExtra("__section__", getIntent().getIntExtra("__section__", 0));
        // The child receives the correct-count field as its tag id, which mode 8 reads back in
        // savePracticeState.
        intent.putExtra("__tag_id__", practiceData.getCorrectCount());
        // Request code 2016 is the one onActivityResult checks before merging the child's answers.
        startActivityForResult(intent, 2016);
    }

    /**
     * Keeps card order. It first collects ids of cards with no attempts, then takes the first
     * question with each id. With cards for ids 5, 9 and 12 where only 9 is unanswered, the list
     * holds question 9.
     */
    private QuestionDataList buildUndoneList() {
        List<Integer> questionIdList = new ArrayList<>();
        for (AnswerCardData answerCardData : practiceData.getAnswerCards()) {
            if (answerCardData.getErrorCount() + answerCardData.getRightCount() == 0) {
                questionIdList.add(answerCardData.getQuestionId());
            }
        }
        List<Question> questionList = new ArrayList<>();
        for (int questionId : questionIdList) {
            for (Question question : practiceData.getQuestionList()) {
                if (question.getQuestionId() == questionId) {
                    questionList.add(question);
                    break;
                }
            }
        }
        QuestionDataList dataList = new QuestionDataList(questionList);
        return dataList;
    }

    /**
     * Moves the page shadow with the drag and, when scrolling stops, applies deferred progress
     * updates and switches into result mode if the completion page is showing.
     */
    private class PracticePageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Looked up when the listener is constructed in initViewPager, after the layout is set.
         */
        View shadowView = findViewById(R.id.practice_page_shadow);

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Shifts the shadow left by the drag offset so it follows the page edge.
            shadowView.setTranslationX(-positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The panel is found by its position tag, set in instantiateItem, using the last
            // selected index.
            PracticeQuestionPanel qP = (PracticeQuestionPanel) viewPager.findViewWithTag(practiceData.getLastIndex());
            // State 1 is SCROLL_STATE_DRAGGING and 0 is SCROLL_STATE_IDLE. Video is paused while
            // dragging and resumed once idle.
            if (state == 1) {
                if (qP != null) {
                    PracticeQuestionView header = (PracticeQuestionView) qP.getHeader();
                    header.setDragging(true);
                    header.pauseVideoWithFrame();
                }
            } else if (state == 0) {
                if (qP != null) {
                    PracticeQuestionView header = (PracticeQuestionView) qP.getHeader();
                    header.setDragging(false);
                    header.resumeVideoIfNeed();
                }
                // A right answer set this flag in handleAnswer; the progress bar catches up only
                // after the automatic page turn finishes.
                if (needRefreshProgress) {
                    needRefreshProgress = false;
                    updateProgress();
                }
                // The completion page carries no position tag, so a null lookup means it is
                // showing. Result mode then cuts the pager to one page, and the adapter serves the
                // completion view at position 0.
                qP = (PracticeQuestionPanel) viewPager.findViewWithTag(viewPager.getCurrentItem());
                if (qP == null || qP.isFinishViewShown()) {
                    hideProgressAndPanel();
                    inResultView = true;
                    pageCount = 1;
                    viewPager.getAdapter().notifyDataSetChanged();
                }
                // Keeps the panel's comment view in step with the comment state of the page now
                // showing.
                if (qP != null && slidingPanelController.isCommentViewVisible() != qP.isCommentViewVisible()) {
                    setPanelVisible(qP.isCommentViewVisible());
                }
            }
        }


        private void hideProgressAndPanel() {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            slidingPanelController.setSlideEnabled(false);
        }

    }

    /**
     * Serves pageCount pages. Question panels come from the controller's pool, and the completion
     * page is inflated fresh. Returning POSITION_NONE means every notifyDataSetChanged or adapter
     * reset recreates all pages.
     */
    private class PracticePagerAdapter extends PagerAdapter {

        /**
         * Lets setPrimaryItem run its page-change work for the first page even when it equals the
         * stored last index.
         */
        private boolean firstSelect = true;

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            // In result mode every position is the completion page. Otherwise only the last page
            // of a submitted session is.
            if (inResultView || (practiceData.isSubmitted() && position == getCount() - 1)) {
                view = getFinishView();
                container.addView(view, new ViewPager.LayoutParams());
                // The completion view also consumes all touches, so the user cannot swipe away
                // from it.
                container.requestDisallowInterceptTouchEvent(true);
            } else {
                // Each question page is a pooled panel tagged with its position. Other methods
                // find the current or last panel with findViewWithTag(index), so the tag must stay
                // equal to the page index.
                PracticeQuestionPanel questionPanel = practiceController.obtainQuestionPanel(Practice2.this,
                        practiceId, practiceData.isReverseOrder(), practiceData.isRandomOrder(), eventBus, Practice2.this);
                Question question = practiceData.getQuestionList().get(position);
                questionPanel.setQuestionId(question.getQuestionId());
                container.addView(questionPanel, new ViewPager.LayoutParams());
                PracticeQuestionView header = (PracticeQuestionView) questionPanel.getHeader();
                header.setPracticeMode(practiceData.getPracticeMode());
                header.setVipPractice(practiceData.getPracticeMode() == 10 || practiceData.getPracticeMode() == 11);
                header.bindQuestion(question, practiceData.isViewAnswer());
                questionPanel.setTag(position);
                questionPanel.setTipsText(buildTipsText());
                questionPanel.setShowTips(practiceData.isTimerEnabled());
                CommentOptions commentOptions = questionPanel.getCommentOptions();
                // 用题目id作为评论topic
                commentOptions.setTopic(String.valueOf(question.getQuestionId()));
                // In mode 14 the comment thread starts from a first-floor id parsed from the
                // session's end date.
                if (practiceData.getPracticeMode() == 14) {
                    commentOptions.setFirstFloorId(AppHelper.parseLong(practiceData.getEndDate()));
                }
                questionPanel.reset(commentOptions);
                // The comment view opens for questions whose explanation is already visible.
                if (header.isExplainVisible()) {
                    questionPanel.showCommentView();
                } else {
                    questionPanel.hideCommentView();
                }
                view = questionPanel;
            }
            return view;
        }

        /**
         * Inflates a new completion view each time and makes it the one refreshFinishView updates.
         * Its three buttons route to onClick.
         */
        private View getFinishView() {
            View view;
            finishView = View.inflate(Practice2.this, R.layout.practice_finish_view, null);
            finishView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 不响应滑动
                    return true;
                }
            });
            finishView.findViewById(R.id.view_error_question).setOnClickListener(Practice2.this);
            finishView.findViewById(R.id.view_right_question).setOnClickListener(Practice2.this);
            finishView.findViewById(R.id.practice_again).setOnClickListener(Practice2.this);
            refreshFinishView();
            view = finishView;
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object o) {
            // Question panels drop their image and go back to the pool; other pages, that is the
            // completion view, are just removed.
            if (o instanceof PracticeQuestionPanel) {
                PracticeQuestionPanel questionPanel = (PracticeQuestionPanel) o;
                PracticeQuestionView view = (PracticeQuestionView) questionPanel.getHeader();
                view.recycleImage();
                container.removeView(questionPanel);
                practiceController.recycleQuestionPanel(questionPanel);
            } else {
                container.removeView((View) o);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // This runs on many layout passes. The guard below does page-change work only on the
            // first call or when the position differs from the stored last index.
            super.setPrimaryItem(container, position, object);
            // In result mode the title shows the result label in place of the radio group.
            if (inResultView) {
                findViewById(R.id.practice_top_radio_group).setVisibility(View.GONE);
                TextView timeText = (TextView) findViewById(R.id.practice_exam_time_text);
                timeText.setVisibility(View.VISIBLE);
                timeText.setText("练习结果");
            } else {
                int last = practiceData.getLastIndex();
                if (firstSelect || (last != position)) {
                    firstSelect = false;
                    // Stops video on the previously selected page before preparing the new one.
                    CommentLayout qP = (CommentLayout) container.findViewWithTag(last);
                    if (qP != null) {
                        PracticeQuestionView header = (PracticeQuestionView) qP.getHeader();
                        header.stopVideoDelayed(0L);
                    }

                    if (object instanceof PracticeQuestionPanel) {
                        PracticeQuestionPanel questionPanel = (PracticeQuestionPanel) object;
                        questionPanel.bringToFront();
                        PracticeQuestionView header = (PracticeQuestionView) questionPanel.getHeader();

                        header.prepareVideo();
                        header.recordQuestionView();
                        // Moves the answer card to this position and passes the favorite state of
                        // its question.
                        slidingPanelController.goToPosition(position, header.getQuestion().isFavor());
                        // Analytics: a pending skipNextScroll marks an automatic move; otherwise
                        // the direction compares the old and new index.
                        if (skipNextScroll) {
                            skipNextScroll = false;
                            AppHelper.onEvent("自动切换下一题");
                        } else if (last > position) {
                            AppHelper.onEvent("手动滑到上一题");
                        } else if (last < position) {
                            AppHelper.onEvent("手动滑到下一题");
                        }
                        // lastIndex is updated only for question panels, so the completion page
                        // never becomes the saved position.
                        practiceData.setLastIndex(position);
                    }
                }
            }
        }
    }

    /**
     * Showing the comment view hides the progress bar, and hiding it shows the bar again. The
     * tap-to-collapse overlay is hidden either way.
     */
    private void setPanelVisible(boolean visible) {
        setProgressVisible(!visible);

        findViewById(R.id.main_content_hide_view).setVisibility(View.GONE);

        slidingPanelController.setCommentViewVisible(visible);
    }

    /**
     * Colors from character 3 to the end, which after a two-character label and a space is the
     * number; for "做对 12" that is characters 3 to 5.
     */
    private SpannableStringBuilder buildColoredText(String s, int color) {
        SpannableStringBuilder header = new SpannableStringBuilder(s);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        header.setSpan(span, 3, header.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return header;
    }

    /**
     * When the progress bar is hidden, the overlay appears in its place so a tap can collapse the
     * panel.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.main_content_hide_view).setVisibility(View.GONE);
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.main_content_hide_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-themes the completion page and fills its content. Unless every card is answered it shows
     * right, wrong and undone counts; once all are answered it shows the all-done message and sets
     * undoneListMode.
     */
    private void refreshFinishView() {
        if (finishView != null) {
            TextView zanText = (TextView) finishView.findViewById(R.id.zan_text);
            ImageView zanImage = (ImageView) finishView.findViewById(R.id.zan_image);
            TextView viewErrorQuestionText = (TextView) finishView.findViewById(R.id.view_error_question_text);
            TextView viewRightQuestionText = (TextView) finishView.findViewById(R.id.view_right_question_text);
            TextView practiceAgainText = (TextView) finishView.findViewById(R.id.practice_again_question_text);
            boolean nightStyle = appSettings.isNightStyle();
            finishView.setBackgroundColor(nightStyle ? 0xff1c222e : 0xfff5f5f5);
            zanText.setTextColor(nightStyle ? getResources().getColor(R.color.practice_finish_view_text_color_night) :
                    getResources().getColor(R.color.practice_finish_view_text_color_day));
            viewErrorQuestionText.setTextColor(nightStyle ? getResources().getColor(R.color.practice_finish_view_text_color_night) :
                    getResources().getColor(R.color.practice_finish_view_text_color_day));
            viewErrorQuestionText.setCompoundDrawablesWithIntrinsicBounds(nightStyle ?
                            R.drawable.jiakao_practise_finish_btn_false_night
                            :
                            R.drawable.jiakao_practise_finish_btn_false_day
                    , 0, 0, 0);
            viewRightQuestionText.setTextColor(nightStyle ? getResources().getColor(R.color.practice_finish_view_text_color_night) :
                    getResources().getColor(R.color.practice_finish_view_text_color_day));
            viewRightQuestionText.setCompoundDrawablesWithIntrinsicBounds(nightStyle ?
                            R.drawable.jiakao_practise_finish_btn_true_night
                            :
                            R.drawable.jiakao_practise_finish_btn_true_day
                    , 0, 0, 0);
            practiceAgainText.setTextColor(nightStyle ? getResources().getColor(R.color.practice_finish_view_text_color_night) :
                    getResources().getColor(R.color.practice_finish_view_text_color_day));
            practiceAgainText.setCompoundDrawablesWithIntrinsicBounds(nightStyle ?
                            R.drawable.jiakao_practise_finish_btn_again_night
                            :
                            R.drawable.jiakao_practise_finish_btn_again_day
                    , 0, 0, 0);
            finishView.findViewById(R.id.view_error_question).setBackgroundResource(nightStyle ?
                    R.drawable.jiakao_practise_finish_btn_night_bg : R.drawable.jiakao_practise_finish_btn_day_bg);
            finishView.findViewById(R.id.view_right_question).setBackgroundResource(nightStyle ?
                    R.drawable.jiakao_practise_finish_btn_night_bg : R.drawable.jiakao_practise_finish_btn_day_bg);
            finishView.findViewById(R.id.practice_again).setBackgroundResource(nightStyle ?
                    R.drawable.jiakao_practise_finish_btn_night_bg : R.drawable.jiakao_practise_finish_btn_day_bg);

            int jiakao = appSettings.isNightStyle() ? 0xff2d4366 : 0xff18b4ed;
            // Counts come from the sliding panel. With 10 cards, 6 right and 2 wrong, answeredAll
            // is false and the undone label shows 2.
            int[] status = slidingPanelController.countRightAndError();
            boolean answeredAll = status[0] + status[1] == practiceData.getAnswerCards().size();
            if (!answeredAll) {
                // The button keeps its earlier text when undone-list mode is already on.
                if (!undoneListMode) {
                    practiceAgainText.setText("未做题");
                }
                zanText.setText("您所有练习累计");
                PracticeThemeConfig themeConfig = PracticeThemeManager.getInstance().getThemeConfig();
                TextView rightText = (TextView) finishView.findViewById(R.id.right_text);
                rightText.setTextColor(themeConfig.getLabelColor());
                TextView errorText = (TextView) finishView.findViewById(R.id.error_text);
                errorText.setTextColor(themeConfig.getLabelColor());
                TextView undoneText = (TextView) finishView.findViewById(R.id.undone_text);
                undoneText.setTextColor(themeConfig.getLabelColor());
                int rightCount = status[0];
                int errorCount = status[1];
                int doneCount = practiceData.getAnswerCards().size() - status[0] - status[1];
                rightText.setText(buildColoredText("做对 " + rightCount, themeConfig.getRightColor()));
                errorText.setText(buildColoredText("做错 " + errorCount, themeConfig.getErrorColor()));
                undoneText.setText(buildColoredText("未做 " + doneCount, themeConfig.getUndoneColor()));

                zanImage.setImageResource(nightStyle ? R.drawable.jiakao_practise_finish_icon_book_night
                        : R.drawable.jiakao_practise_finish_icon_book_day);
                finishView.findViewById(R.id.practice_result_panel).setVisibility(View.VISIBLE);
            } else {
                practiceAgainText.setText("重新做题");
                SpannableStringBuilder zanSS = new SpannableStringBuilder("好赞，已经全部完成一遍啦");
                // Colors and enlarges only the second character of the message, to 30 dip.
                zanSS.setSpan(new ForegroundColorSpan(jiakao), 1, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                zanSS.setSpan(new AbsoluteSizeSpan(30, true), 1, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                zanText.setText(zanSS);
                // Having seen every question, the session now counts as past its undone pass, so
                // practiceAgain restarts in place.
                undoneListMode = true;
                zanImage.setImageResource(nightStyle ? R.drawable.jiakao_practise_finish_icon_good_night
                        : R.drawable.jiakao_practise_finish_icon_good_day);
                finishView.findViewById(R.id.practice_result_panel).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks a tip from the panel's answered count: none answered, all answered (equal to the
     * question count), or a running count such as 4.
     */
    private String buildTipsText() {
        int[] status = slidingPanelController.countRightAndError();
        int doneCount = status[0] + status[1];
        String tip;
        if (doneCount == 0) {
            tip = "您还没有做题，马上开始吧";
        } else if (doneCount == practiceData.getQuestionList().size()) {
            tip = "恭喜试题全部做完啦，右滑再来一次~";
        } else {
            tip = String.format("您已做了%d道题，请继续加油！", doneCount);
        }
        return tip;
    }

    public void onEvent(OnClickCardViewItemEvent event) {
        // Jumps without animation and rebuilds every page, then jumps again because re-setting the
        // adapter resets the pager's state.
        skipNextScroll = true;
        viewPager.setCurrentItem(event.getPosition(), false);
        viewPager.setAdapter(viewPager.getAdapter());
        // For position 0 the stored index is set to -1, so setPrimaryItem sees a change and runs
        // its page-change work even if page 0 was already selected.
        if (event.getPosition() == 0) {
            practiceData.setLastIndex(-1);
        }
        viewPager.setCurrentItem(event.getPosition(), false);
    }

    /**
     * Submits through submitPractice, then logs which exam variant submitted based on
     * isRandomOrder.
     */
    public void onEvent(ClickSubmitExamButtonEvent event) {
        submitPractice();

        if (practiceData.isRandomOrder()) {
            AppHelper.onEvent("科目一、科目四全真模拟考试页交卷");
        } else {
            AppHelper.onEvent("科目一、科目四模拟考试页优先考做未题页交卷");
        }
    }

    /**
     * Shows the countdown value sent by ExamCountdown in the exam time label.
     */
    public void onEvent(UpdateExamTimeLabelEvent event) {
        TextView textView = (TextView) findViewById(R.id.practice_exam_time_text);
        textView.setText(String.format("倒计时 %s", event.getTimeValue()));
    }

    /**
     * Assumes a countdown exists, as it does only in mode 7.
     */
    public void onEvent(SubmitExamEvent event) {
        examController.submitExam(createResultData());
    }

    public void onEvent(ClickDeleteButtonEvent event) {
        // Mode 5 clears the error mark and mode 4 removes the favorite. In both, the question
        // leaves the list first and then removeCurrentQuestion drops the card at the same index;
        // other modes ignore the event.
        if (practiceData.getPracticeMode() == 5) {
            Question question = practiceData.getQuestionList().remove(viewPager.getCurrentItem());
            PracticeStore.clearErrorMark(question.getQuestionId(), true);
            removeCurrentQuestion();
            AppHelper.onEvent("科目一、科目四我的错题删除按钮");
        } else if (practiceData.getPracticeMode() == 4) {
            Question question = practiceData.getQuestionList().remove(viewPager.getCurrentItem());
            PracticeStore.setFavorite(question.getQuestionId(), question.getChapter(), false, true);
            removeCurrentQuestion();
            AppHelper.onEvent("科目一、科目四我的收藏删除按钮");
        }
    }

    public void onEvent(ClickFavorButtonEvent event) {

        // Acts on the panel at the stored last index. The flag is flipped in memory and persisted,
        // and the first favorite shows the one-time tip.
        CommentLayout questionPanel = (CommentLayout) viewPager.findViewWithTag(practiceData.getLastIndex());

        PracticeQuestionView header = (PracticeQuestionView) questionPanel.getHeader();

        if (header != null) {
            Question question = header.getQuestion();
            question.setFavor(!question.isFavor());
            PracticeStore.setFavorite(question.getQuestionId(), question.getChapter(), question.isFavor(), true);
            if (question.isFavor()) {
                showTipsDialog(false);
            }
            AppHelper.onEvent("科目一、科目四练习做题页收藏");

        }
    }

    public void onEvent(ChangeProgressBarVisibilityEvent event) {
        // Lets a panel show or hide the progress bar together with the overlay.
        setProgressVisible(event.isVisiable());
    }

    public void onEvent(ClickFinishViewErrorsEvent event) {
        // Completion-page buttons posted as events share the same handlers as direct clicks in
        // onClick.
        viewErrorQuestions();
    }

    public void onEvent(ClickFinishViewRightsEvent event) {
        viewRightQuestions();
    }

    public void onEvent(ClickFinishViewAgainEvent event) {
        practiceAgain();
    }

    public void onEvent(CommentViewVisibleChangedEvent event) {
        // Mode 14 keeps the comment view open from initController onward, so panel changes are
        // ignored.
        if (practiceData.getPracticeMode() != 14) {
            setPanelVisible(event.isCommentViewVisible());
        }
    }

    public void onEvent(StartSendCommentEvent event) {
        // Sends the comment from the panel on the current page, if it is live.
        PracticeQuestionPanel questionPanel = (PracticeQuestionPanel) viewPager.findViewWithTag(viewPager.getCurrentItem());
        if (questionPanel != null) {
            questionPanel.sendComment(this);
        }
    }

    @Override
    public void onAnswered(PracticeQuestionView view, boolean succeed) {
        // A successful answer raises the session's error-count field. Elsewhere that field serves
        // as the number of answered questions, for example in showExitDialog and submitPractice.
        if (succeed) {
            practiceData.setErrorCount(practiceData.getErrorCount() + 1);
        }
        Question currentQuestion = view.getQuestion();
        boolean right = currentQuestion.getAnswerIndex() == currentQuestion.getSelectedIndex();
        switch (practiceData.getPracticeMode()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // Practice modes record the answer, then check whether every card now has an
                // attempt to decide whether to show the completion page.
                handleAnswer(currentQuestion, right);
                int[] status = slidingPanelController.countRightAndError();
                if (status[0] + status[1] == practiceData.getAnswerCards().size()) {
                    // In a submitted session the completion page is already appended. The finish
                    // view is posted unless the user is on the last question (pageCount - 2),
                    // where the automatic page turn reaches it. For example, with pageCount 11
                    // that is index 9.
                    boolean canAutoShowFinish = practiceData.isSubmitted() && viewPager.getCurrentItem() != (pageCount - 2);
                    if (canAutoShowFinish) {
                        int questionId = practiceData.getQuestionList().get(practiceData.getLastIndex())
                                .getQuestionId();
                        practiceController.postShowFinishView(questionId);
                    } else if (practiceData.isPaused()) {
                        if (viewPager.getCurrentItem() == pageCount - 1) {
                            practiceData.setSubmitted(true);
                            pageCount++;
                            viewPager.getAdapter().notifyDataSetChanged();
                        } else {
                            int questionId = practiceData.getQuestionList()
                                    .get(practiceData.getLastIndex())
                                    .getQuestionId();
                            practiceController.postShowFinishView(questionId);
                        }
                    }
                }
                refreshFinishView();
                // Right answers advance automatically; wrong ones stay and show the one-time error
                // tip.
                if (right) {
                    goToNextQuestion();
                } else {
                    showTipsDialog(true);
                }
                break;
            case 7:
                // In the exam the answer only updates the answer card and progress; nothing is
                // stored in PracticeStore.
                handleAnswer(null, right);
                int errorCount = getErrorCount();
                // In the random-order exam each answer is locked. Once the reachable score drops
                // below the pass mark, the fail dialog opens and the page does not advance.
                if (practiceData.isRandomOrder()) {
                    view.setCurrentPanelCanReselect(false);
                    if (!examScoreWarningShown) {
                        // The pass mark is 80 only for KEMU_CERTIFICATE with a car style other
                        // than WEI_XIAN, otherwise 90. For example, 11 wrong out of 100 leaves 89,
                        // which is below 90.
                        int limitScore = AppHelper.getKemuStyle2() == KemuStyle.KEMU_CERTIFICATE
                                && AppHelper.getCarStyle2() != CarStyle.WEI_XIAN
                                ? 80 : 90;
                        if (100 - calcWrongScore() < limitScore) {
                            showExamFailDialog(errorCount);
                            break;
                        }
                    }
                }
                goToNextQuestion();
                if (right) {
                    AppHelper.onEvent("模拟考试下做对题目");
                } else {
                    AppHelper.onEvent("模拟考试下做错题目");
                    showTipsDialog(true);
                }
                // The exam ends once every question is answered or the answer was on the last
                // question. After 500 ms the countdown finishes, with true only when all were
                // answered; answering index 99 of 100 with 60 answered finishes with false.
                boolean shouldTriggerExamFinish = practiceData.getErrorCount() == practiceData.getQuestionList().size() ||
                        viewPager.getCurrentItem() + 1 == practiceData.getQuestionList().size();
                if (shouldTriggerExamFinish) {
                    CoreConfig.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            examController.finishExam(createResultData(),
                                    practiceData.getErrorCount() == practiceData.getQuestionList().size());
                        }
                    }, 500L);
                }
                break;
            default:
                // do nothing
        }
    }

    @Override
    protected void doButtonLeft() {
        if (examController != null) {
            if (practiceData.getErrorCount() > 0) {
                examController.finishExam(createResultData(), false);
            } else {
                super.doButtonLeft();
            }
        } else if (!slidingPanelController.collapsePanelIfExpanded()) {
            if (practiceData.isShuffled() && !practiceData.isPaused()) {
                // In result view, or when the dialog has nothing to show, the normal back action
                // runs.
                if (inResultView || !showExitDialog()) {
                    super.doButtonLeft();
                }
            } else {
                super.doButtonLeft();
            }
        }
    }

    @Override
    public void finish() {
        // Result data must be set before super.finish so the parent's onActivityResult receives
        // it.
        setResultData();
        // A parent session leaving from the completion page after its undone pass clears its
        // stored cards and position. The following onPause then saves index 0.
        if (inResultView && undoneListMode && !practiceData.isPaused()) {
            practiceData.setLastIndex(0);
            PracticeStore.resetAnswerCards(practiceData.getCorrectCount());
        }
        super.finish();
    }

    /**
     * Only a child undone-list screen reports back. It sends right ids, wrong ids with their
     * selected indexes in a parallel list, whether the parent should restart, and whether the
     * parent should close.
     */
    private void setResultData() {
        if (practiceData.isPaused()) {
            Intent intent = new Intent();
            ArrayList<Integer> rightQuestionId = new ArrayList<Integer>();
            for (Question question : practiceData.getQuestionList()) {
                int selectedIndex = question.getSelectedIndex();
                if (selectedIndex != 0 && selectedIndex == question.getAnswerIndex()) {
                    rightQuestionId.add(question.getQuestionId());
                }
            }
            ArrayList<Integer> errorQuestionId = new ArrayList<Integer>();
            ArrayList<Integer> errorSelectIndexList = new ArrayList<Integer>();
            for (Question question : practiceData.getQuestionList()) {
                int selectedIndex = question.getSelectedIndex();
                if (selectedIndex != 0 && selectedIndex != question.getAnswerIndex()) {
                    errorQuestionId.add(question.getQuestionId());
                    errorSelectIndexList.add(question.getSelectedIndex());
                }
            }
            intent.putIntegerArrayListExtra("action_error_id_list", errorQuestionId);
            intent.putIntegerArrayListExtra("action_error_index_list", errorSelectIndexList);
            intent.putIntegerArrayListExtra("action_right_id_list", rightQuestionId);
            intent.putExtra("action_auto_practice_again", autoPracticeAgain);
            // The parent closes itself when the child left from its completion page without asking
            // for a restart.
            intent.putExtra("action_close_self", !autoPracticeAgain && inResultView);
            setResult(RESULT_OK, intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.practice_back:
                doButtonLeft();
                break;
            case R.id.practice_night_theme:
                // The toggle is saved before re-theming, because applyTheme reads the setting. The
                // broadcast then lets registered receivers, this activity's own included, update
                // as well.
                appSettings.setNightStyle(!appSettings.isNightStyle());
                appSettings.save();
                applyTheme(false);
                sendBroadcast(new Intent("action_update_theme"));
                AppHelper.onEvent("点击夜间模式按钮");
                break;
            case R.id.main_content_hide_view:
                // Collapses the panel and hides the overlay that was covering the content.
                slidingPanelController.collapsePanelIfExpanded();
                v.setVisibility(View.GONE);
                break;
            case R.id.view_error_question:
                AppHelper.onEvent("做题完成页面-查看我的错题");
                viewErrorQuestions();
                break;
            case R.id.view_right_question:
                viewRightQuestions();
                AppHelper.onEvent("做题完成页面-查看我的对题");
                break;
            case R.id.practice_again:
                AppHelper.onEvent("做题完成页面-再做一遍");
                practiceAgain();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // 显示练习结果时不处理切换
        if (inResultView) {
            return;
        }
        PracticeQuestionPanel questionPanel = (PracticeQuestionPanel) viewPager.findViewWithTag(practiceData.getLastIndex());
        if (questionPanel != null) {
            PracticeQuestionView header = (PracticeQuestionView) questionPanel.getHeader();
            // Hiding answers keeps the comment open for a question answered wrongly by passing its
            // id, and passes 0 otherwise. In that case the panel's comment view also closes,
            // except in mode 14.
            if (checkedId == R.id.practice_left_switch_btn) {
                practiceData.setViewAnswer(false);
                practiceController.postChangeViewAnswerStatus(
                        new ChangeViewAnswerStatusEvent(false, header.getQuestion().getQuestionId(), practiceId));
                Question currentQuestion = practiceData.getQuestionList().get(viewPager.getCurrentItem());
                if (currentQuestion.isFinished() && currentQuestion.getSelectedIndex() != currentQuestion
                        .getAnswerIndex()) {
                    PracticePanelManager.postHideComment(currentQuestion.getQuestionId());
                } else {
                    PracticePanelManager.postHideComment(0);
                    if (practiceData.getPracticeMode() != 14) {
                        slidingPanelController.setCommentViewVisible(false);
                    }
                }
            } else {
                practiceData.setViewAnswer(true);
                practiceController.postChangeViewAnswerStatus(
                        new ChangeViewAnswerStatusEvent(true, header.getQuestion().getQuestionId(), practiceId));
            }
            // Prepares the current page's video again after the answer display changes.
            header.prepareVideo();
        }
    }

    @Override
    public void run() {
        // Posted from handleAnswer after a wrong answer, so the bar updates 100 ms later while the
        // page stays put.
        updateProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the undone-list child launched with request code 2016. The child may ask this
        // screen to close, to restart via resetPractice, or to merge its answers.
        if (requestCode == 2016 && resultCode == RESULT_OK) {
            boolean auto = data.getBooleanExtra("action_auto_practice_again", false);
            boolean closeSelf = data.getBooleanExtra("action_close_self", false);
            if (closeSelf) {
                finish();
            } else if (auto) {
                resetPractice();
            } else {
                ArrayList<Integer> errorIdList = data.getIntegerArrayListExtra("action_error_id_list");
                ArrayList<Integer> selectIndexList = data.getIntegerArrayListExtra("action_error_index_list");
                ArrayList<Integer> rightIdList = data.getIntegerArrayListExtra("action_right_id_list");
                restoreAnswers(errorIdList, selectIndexList, true);
                restoreAnswers(rightIdList, null, false);
                // After merging, an undone pass is complete, so the completion button reads as a
                // full restart.
                if (undoneListMode) {
                    if (finishView != null) {
                        ((TextView) finishView.findViewById(R.id.practice_again_question_text)).setText("重新做题");
                    }
                }
            }
        }
    }

    /**
     * Applies answers from the child by question id. Wrong ids take the selected index at the same
     * position in selectIndexList, and right ids take their own answer index. i advances for every
     * id, found or not, to keep the two lists paired. Ids [4, 7] with indexes [2, 3] give question
     * 4 selection 2.
     */
    private void restoreAnswers(List<Integer> idList, List<Integer> selectIndexList, boolean error) {
        if (idList != null) {
            int i = 0;
            for (int questionId : idList) {
                for (Question question : practiceData.getQuestionList()) {
                    if (question.getQuestionId() == questionId) {
                        question.setFinished(true);
                        if (error) {
                            question.setSelectedIndex(selectIndexList.get(i));
                        } else {
                            question.setSelectedIndex(question.getAnswerIndex());
                        }
                        break;
                    }
                }
                i++;
            }
        }
    }
}
