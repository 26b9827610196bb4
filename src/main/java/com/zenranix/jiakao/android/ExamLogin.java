/*
 * Shows the entry screen of a mock exam: the car type, time limit and pass mark, the user's avatar
 * and latest result, and a start button. onViewLoad first registers a local broadcast receiver for
 * login results, then fills the header, user panel and exam panel, and onDestroy unregisters that
 * receiver. Tapping the user name or the hidden view starts a login and sets loggingIn, which the
 * receiver or the delayed check in onResume clears. Tapping start swaps the content for a loading
 * overlay, builds the questions on a worker thread and hands them to the practice screen.
 */
package com.zenranix.jiakao.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.account.data.AuthUser;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.ImageLoaderProvider;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.synchronization.style.CarStyle;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.data.ExamRecord;
import com.zenranix.jiakao.android.data.ExamType;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.data.QuestionDataList;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.exam.ExamBuilder;
import com.zenranix.jiakao.android.ui.LoadingOverlay;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.LoginUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * The activity is its own click listener, so every clickable view on this screen goes through the
 * single onClick switch.
 */
public class ExamLogin extends BaseActivity implements View.OnClickListener {

    /**
     * Created in registerLoginReceiver and unregistered in onDestroy. Both use the local broadcast
     * manager, so only in-process login broadcasts reach it.
     */
    private BroadcastReceiver receiver;
    /**
     * Set to true just before LoginUtils.login. It is cleared by a login or cancel broadcast, or
     * by the delayed check in onResume.
     */
    private boolean loggingIn;
    /**
     * Hidden by hideNoLoginPanel and set to null once its exit animation ends, so a second call
     * does nothing.
     */
    private View noLoginPanel;
    /**
     * True while the worker thread in startQuestionLoading is building questions; doButtonLeft
     * ignores the back action meanwhile.
     */
    private boolean questionsLoading;

    @Override
    protected int getLayoutId() {
        return R.layout.exam_entrance;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View rootView) {
        // The receiver is registered before initUI wires the clickable views, so it is already
        // listening by the time a login can be started.
        registerLoginReceiver();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs 100 ms after resume. If no login or cancel broadcast has cleared loggingIn by then,
        // it clears the flag itself and shows a "logging in" toast, so the toast appears at most
        // once per login attempt.
        AppRuntime.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loggingIn) {
                    loggingIn = false;
                    MiscUtils.showToast("正在登录...");
                }
            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerLoginReceiver; without it the local broadcast manager would keep a
        // reference to this activity after it is destroyed.
        AppRuntime.getLocalBroadcastManager().unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void registerLoginReceiver() {
        receiver = new LoginReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Both actions are handled: a successful login refreshes the screen, while a cancelled one
        // only clears loggingIn.
        intentFilter.addAction("cn.mucang.android.account.ACTION_LOGINED");
        intentFilter.addAction("cn.mucang.android.account.ACTION_LOGIN_CANCELED");
        AppRuntime.getLocalBroadcastManager().registerReceiver(receiver, intentFilter);
    }

    /**
     * Copies the logged-in user's nickname into the saved settings before refreshing. Screens that
     * read the name from settings rather than from the account, such as the result screen, then
     * show it too.
     */
    private class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cn.mucang.android.account.ACTION_LOGINED".equals(intent.getAction())) {
                loggingIn = false;
                // getCurrentUser is dereferenced directly, relying on a user being present once
                // the logged-in action arrives.
                MyApplication.getInstance().getSettings().setNickname(AccountManager.getInstance().getCurrentUser().getNickname());
                MyApplication.getInstance().getSettings().save();
                refreshUserInfo();
                hideNoLoginPanel();
            } else if ("cn.mucang.android.account.ACTION_LOGIN_CANCELED".equals(intent.getAction())) {
                loggingIn = false;
            }
        }
    }

    private void initUI() {
        // The common header is hidden because this screen uses its own title view and back button.
        // The title is the current subject name followed by the mock exam suffix.
        findViewById(R.id.common_header).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title_view)).setText(String.format("%s模拟考试", AppHelper.getKemuStyle2().getKemuName()));
        refreshUserInfo();
        showExamInfo();
        findViewById(R.id.exam_top_back).setOnClickListener(this);
    }

    /**
     * Plays the left-out animation and hides the panel only when that animation ends. The null
     * check makes this a no-op when the panel is absent or already hidden.
     */
    private void hideNoLoginPanel() {
        if (noLoginPanel != null) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.activity_left_out);
            noLoginPanel.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    noLoginPanel.setVisibility(View.GONE);
                    noLoginPanel = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }
    }

    /**
     * Display values for the exam panel: score is the number of points per question, and the other
     * fields are ready-made strings.
     */
    private class ExamInfo {
        int score;
        String timeLimit;
        String passLine;
        String carType;
    }

    /**
     * Maps the saved exam stage and the subject to points per question, minutes and pass mark,
     * then joins the car style name and license type. For example, stage 4 gives 1 point, "60分钟"
     * and "80分". Stage 1 gives 2 points and 30 minutes, unless the subject is KEMU_1, which
     * changes it to 1 point and 45 minutes.
     */
    private ExamInfo buildExamInfo() {
        ExamInfo examInfo = new ExamInfo();
        int score;
        int timeLimit;
        int passLine;
        int examStage = MyApplication.getInstance().getSettings().getExamStage();
        KemuStyle kemuStyle = AppHelper.getKemuStyle2();
        // Stages 0 to 2 share the same values, and this is the only branch where the subject
        // changes them.
        if (examStage >= 0 && examStage <= 2) {
            score = 2;
            timeLimit = 30;
            passLine = 90;
            if (kemuStyle == KemuStyle.KEMU_1) {
                score = 1;
                timeLimit = 45;
            }
        } else if (examStage == 3) {
            score = 2;
            timeLimit = 30;
            passLine = 90;
        } else if (examStage == 4) {
            score = 1;
            timeLimit = 60;
            passLine = 80;
        } else if (examStage == 5) {
            score = 1;
            timeLimit = 60;
            passLine = 80;
        } else if (examStage == 6) {
            score = 1;
            timeLimit = 90;
            passLine = 90;
        } else if (examStage == 7) {
            score = 1;
            timeLimit = 60;
            passLine = 80;
        } else {
            score = 1;
            timeLimit = 60;
            passLine = 90;
        }
        examInfo.timeLimit = timeLimit + "分钟";
        examInfo.passLine = passLine + "分";
        examInfo.score = score;

        CarStyle carStyle = AppHelper.getCarStyle2();

        // A non-empty license type L is appended as "-L"; otherwise it is appended unchanged.
        String licenseType = carStyle.getLicenseType();
        if (MiscUtils.hasText(licenseType)) {
            licenseType = "-" + licenseType;
        }
        examInfo.carType = carStyle.getStyleName() + licenseType;
        return examInfo;
    }

    /**
     * Fills the exam panel from buildExamInfo and wires the start button, which onClick handles.
     */
    private void showExamInfo() {
        ExamInfo examInfo = buildExamInfo();

        TextView carTypeText = (TextView) findViewById(R.id.exam_car_type);
        TextView timeText = (TextView) findViewById(R.id.exam_time);
        TextView passLineText = (TextView) findViewById(R.id.exam_pass_line);
        TextView tipsText = (TextView) findViewById(R.id.exam_tips_text);

        carTypeText.setText(examInfo.carType);
        timeText.setText(examInfo.timeLimit);
        passLineText.setText(examInfo.passLine);

        // 设置提示信息
        CarStyle carStyle = AppHelper.getCarStyle2();
        // Freight and passenger car styles get a fixed tip. Every other style gets a tip formatted
        // with the points per question and the pass mark string.
        if (carStyle == CarStyle.HUO_YUN || carStyle == CarStyle.KE_YUN) {
            tipsText.setText(getResources().getString(R.string.exam_login_tips_huoyun));
        } else {
            String tips = getResources().getString(R.string.exam_login_tips_normal, examInfo.score, examInfo.passLine);
            tipsText.setText(tips);
        }

        findViewById(R.id.exam_start_btn).setOnClickListener(this);
    }

    /**
     * For a logged-in user, shows the avatar, nickname and latest result for the current subject.
     * Otherwise shows a placeholder avatar, the settings nickname and a clickable login prompt.
     * This runs at start-up and again after each login broadcast, so the logged-in branch must
     * remove the click listeners the anonymous branch set.
     */
    private void refreshUserInfo() {
        // 看看是否登录
        AuthUser user = AccountManager.getInstance().getCurrentUser();

        ImageView userImageView = (ImageView) findViewById(R.id.user_image);
        TextView userNameView = (TextView) findViewById(R.id.user_name_text);

        if (user == null) {
            UserProfile settings = MyApplication.getInstance().getSettings();
            int noUserAvatarRes = settings.getNoUserAvatarRes();
            // If the saved avatar is not one of the two placeholder drawables, one is picked from
            // the current time in milliseconds modulo 2 and saved. The same placeholder is then
            // kept on later visits and on the result screen.
            if (noUserAvatarRes != R.drawable.jiakao_exam_no_user_1_bg && noUserAvatarRes != R.drawable.jiakao_exam_no_user_2_bg) {
                int[] bg = new int[]{R.drawable.jiakao_exam_no_user_1_bg, R.drawable.jiakao_exam_no_user_2_bg};
                long seed = System.currentTimeMillis() % 2;
                noUserAvatarRes = bg[(int) seed];
                settings.setNoUserAvatarRes(noUserAvatarRes);
                settings.save();
            }
            userImageView.setImageResource(settings.getNoUserAvatarRes());
            findViewById(R.id.user_name_sub_text).setOnClickListener(this);
            findViewById(R.id.hidden_view).setOnClickListener(this);
            userNameView.setText(MyApplication.getInstance().getSettings().getNickname());
        } else {
            ImageLoaderProvider.getImageLoader().displayImage(user.getAvatar(), userImageView, getDisplayImageOptions());
            ExamRecord examRecord = PracticeStore.getLatestExamRecord(AppHelper.getKemuStyle2());
            TextView userNameSubTextView = (TextView) findViewById(R.id.user_name_sub_text);
            if (examRecord == null) {
                userNameSubTextView.setText("您没有考试过哦");
            } else {
                // The latest record shows its score and used time, and the alpha is reset to fully
                // opaque.
                String recentRes = String.format("最新考试战绩 ：%d分 %s", examRecord.getResult(), examRecord.getUsedTime());
                userNameSubTextView.setText(recentRes);
                userNameSubTextView.setAlpha(1f);
            }
            // Clearing these listeners stops a logged-in user from starting another login from the
            // user panel.
            userNameSubTextView.setOnClickListener(null);
            findViewById(R.id.user_name_sub_text_image).setVisibility(View.GONE);
            findViewById(R.id.hidden_view).setOnClickListener(null);
            userNameView.setText(user.getNickname());
        }
    }

    /**
     * Receives the built question list. startQuestionLoading calls it on its worker thread, not on
     * the UI thread.
     */
    private interface QuestionsCallback {
        void onQuestionsLoaded(QuestionDataList questionDataList);
    }

    /**
     * Replaces everything in the content panel with a full-size loading overlay (-1 is
     * MATCH_PARENT), sets questionsLoading, then builds the exam questions on a new thread. With a
     * callback, the questions are passed to it; with null, a failure toast is shown and the
     * activity finishes. The flag is cleared only after the callback returns.
     */
    private void startQuestionLoading(final QuestionsCallback callback) {
        RelativeLayout contentPanel = (RelativeLayout) findViewById(R.id.content_panel);
        LoadingOverlay loading = new LoadingOverlay(this);
        contentPanel.removeAllViews();
        contentPanel.addView(loading, new ViewGroup.LayoutParams(-1, -1));
        questionsLoading = true;
        new Thread() {
            @Override
            public void run() {
                List<Question> questions = ExamBuilder.getInstance().getExamQuestions();
                if (callback != null) {
                    callback.onQuestionsLoaded(new QuestionDataList(questions));
                } else {
                    MiscUtils.showToast("出题失败！");
                    finish();
                }
                questionsLoading = false;
            }
        }.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exam_top_back:
            case R.id.exam_login_top_back:
                doButtonLeft();
                break;
            case R.id.exam_start_btn:
                // The analytics event is logged before loading starts.
                AppHelper.onEvent(buildEventNameOneOrFour("模拟考试-优先考未做题"));
                startQuestionLoading(new QuestionsCallback() {
                    @Override
                    public void onQuestionsLoaded(QuestionDataList questionDataList) {
                        Intent intent = new Intent(ExamLogin.this, Practice2.class);
                        intent.putExtra("__pratice_mode__", 7);
                        intent.putExtra("base_page_name", "优先考未做题");
                        intent.putExtra("__exam_data_list__", questionDataList);
                        intent.putExtra("__intent_exam_type__", ExamType.NORMAL_UNDONE_FIRST_EXAM);
                        startActivity(intent);
                        finish();
                    }
                });

                break;
            case R.id.user_name_sub_text:
            case R.id.hidden_view:
                // Set before the login starts so that onResume can tell a login was in progress
                // when the user comes back.
                loggingIn = true;
                LoginUtils.login(this);
                break;
            case R.id.exam_not_login_btn:
                hideNoLoginPanel();
                break;
        }
    }

    /**
     * Caches avatars in memory and on disk and rounds them with a 1000 pixel corner radius.
     */
    private DisplayImageOptions getDisplayImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.displayer(new RoundedBitmapDisplayer(1000));
        return builder.build();
    }

    @Override
    protected void doButtonLeft() {
        if (!questionsLoading) {
            super.doButtonLeft();
        }
    }

    @Override
    public String getPageName() {
        return "考试选择界面";
    }
}
