/*
 * Shows the score and time of a finished mock exam, the user's avatar and school, and buttons to
 * view all or wrong questions, retry, share and open extra pages. The result data come from intent
 * extras on first launch and from the saved instance state afterwards, and onSaveInstanceState
 * writes them under keys that differ from the intent ones. The question list may be absent; in
 * that case it is reloaded from the practice store by exam id when first needed. A login receiver
 * registered in onViewLoad refreshes the user panel and is unregistered in onDestroy.
 */
package com.zenranix.jiakao.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.account.data.AuthUser;
import cn.mucang.android.core.activity.ActivityNavigator;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.ImageLoaderProvider;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.moon.MoonManager;
import cn.mucang.android.moon.event.CompareEvent;
import cn.mucang.android.share.ShareManager;

import com.zenranix.jiakao.android.controller.SmartRabbitController;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.data.QuestionDataList;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.main.MainActivity;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.LoginUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click listener, so every clickable view goes through the single onClick
 * switch.
 */
public class ExamResult extends BaseActivity implements View.OnClickListener {
    /**
     * The used time string, shown as is and passed into the share map.
     */
    private String usedTime;
    /**
     * The exam score. It decides the pass or fail styling, the share template and the share type.
     */
    private int result;
    /**
     * True when this screen is opened from the exam record list. It changes the back behaviour and
     * the analytics event names.
     */
    private boolean fromExamList;
    /**
     * 1 for a passing score and 0 for a failing one, sent as "type" in the share map.
     */
    private int shareType;
    /**
     * Number of wrong answers, used only for the message shown on back.
     */
    private int errorCount;
    /**
     * Id of the stored exam. A value of 0 or less means the questions cannot be reloaded from the
     * store.
     */
    private int examId;
    /**
     * Questions of this exam. Null until they are passed in or loaded by prepareQuestions.
     */
    private List<Question> dataList;
    private ResultLoginReceiver loginReceiver;
    /**
     * Built from the score in initData. The same instance is checked in initView and triggered in
     * onClick.
     */
    private CompareEvent moonEvent;
    /**
     * Checked by doButtonLeft, which does nothing while it is true.
     */
    private boolean questionsLoading;

    @Override
    protected int getLayoutId() {
        return R.layout.exam_result_new;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys differ from the intent extras read in initData. shareType and moonEvent are
        // not saved because initData derives them from result again.
        outState.putString("usedTime", usedTime);
        outState.putInt("result", result);
        outState.putInt("errorCount", errorCount);
        outState.putBoolean("fromExamList", fromExamList);
        // The list is wrapped in a parcelable only when present, so a restore reads null
        // otherwise.
        if (dataList != null) {
            outState.putParcelable("dataList", new QuestionDataList(dataList));
        }
        outState.putInt("examId", examId);
    }

    @Override
    protected void onDestroy() {
        AppRuntime.getLocalBroadcastManager().unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View rootView) {
        // Data must be loaded before initView, which reads result, usedTime and moonEvent.
        initData(savedInstanceState);
        initView();

        loginReceiver = new ResultLoginReceiver();
        // Only the logged-in action is handled here; a cancelled login leaves the screen
        // unchanged.
        IntentFilter intentFilter = new IntentFilter("cn.mucang.android.account.ACTION_LOGINED");
        AppRuntime.getLocalBroadcastManager().registerReceiver(loginReceiver, intentFilter);
    }

    private void initData(Bundle savedInstanceState) {
        // A null bundle means a first launch, so the intent extras are read; otherwise the saved
        // values are used. Missing ints default to 0 and fromExamList defaults to false.
        if (savedInstanceState == null) {
            usedTime = getIntent().getStringExtra("__exam_used_time__");
            result = getIntent().getIntExtra("__exam_result__", 0);
            errorCount = getIntent().getIntExtra("__error_count__", 0);
            fromExamList = getIntent().getBooleanExtra("__from_exam_list__", false);
            examId = getIntent().getIntExtra("__exam_id__",0);
            QuestionDataList questionDataList = getIntent().getParcelableExtra("__question_data_list__");
            if (questionDataList != null) {
                dataList = questionDataList.getQuestionList();
            }
        } else {
            usedTime = savedInstanceState.getString("usedTime");
            result = savedInstanceState.getInt("result", 0);
            errorCount = savedInstanceState.getInt("errorCount", 0);
            fromExamList = savedInstanceState.getBoolean("fromExamList", false);
            examId = savedInstanceState.getInt("examId", 0);
            QuestionDataList questionDataList = savedInstanceState.getParcelable("dataList");
            if (questionDataList != null) {
                dataList = questionDataList.getQuestionList();
            }
        }
        // The pass or fail decision from AppHelper.isPassScore picks the share template and the
        // share type together.
        if (AppHelper.isPassScore(result)) {
            shareId = "mucangcheshen";
            shareType = 1;
        } else {
            shareId = "malushashou";
            shareType = 0;
        }
        // The moon event is built from the score, with its other arguments passed as they stand.
        moonEvent = new CompareEvent("moon2", result, 2);
    }

    private void initView() {
        setTopTitleWithoutTrail("考试成绩");
        findViewById(R.id.top_right_panel).setVisibility(View.GONE);

        // The passed layout is the default. Only a failing score swaps the images, shows the extra
        // button and sets the failing share background.
        initUserInfo();
        // 判断成绩，不合格的话自己部分UI
        if (!AppHelper.isPassScore(result)) {
            ImageView imageView = (ImageView) findViewById(R.id.exam_result_image);
            ImageView image1 = (ImageView) findViewById(R.id.exam_result_sub_image);
            ImageView image2 = (ImageView) findViewById(R.id.exam_result_label_image);

            imageView.setImageResource(R.drawable.jiakao_kaoshijieguo_bg_malushashou);
            image1.setImageResource(R.drawable.jiakao_kaoshijieguo_buhege);
            image2.setImageResource(R.drawable.jiakao_kaoshijieguo_malushashou);

            findViewById(R.id.exam_result_anwei_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.exam_result_anwei_btn).setOnClickListener(this);
            findViewById(R.id.exam_result_share_btn).setBackgroundResource(R.drawable.jiakao_kaoshijieguo_btn_fail);
        }

        ((TextView) findViewById(R.id.exam_result_score)).setText(String.valueOf(result));
        ((TextView) findViewById(R.id.exam_result_use_time)).setText(usedTime);

        // The moon button stays hidden unless the moon manager reports this event as triggerable.
        if (MoonManager.getInstance().isTrigger(this, moonEvent)) {
            findViewById(R.id.exam_result_moon_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.exam_result_moon_btn).setOnClickListener(this);
        }

        findViewById(R.id.exam_result_share_btn).setOnClickListener(this);
        findViewById(R.id.exam_result_all_list).setOnClickListener(this);
        findViewById(R.id.exam_result_error_list).setOnClickListener(this);
        findViewById(R.id.exam_result_try_again).setOnClickListener(this);
    }

    /**
     * A logged-in user gets the loaded avatar and a "city-school" text with no click action.
     * Otherwise the placeholder avatar saved by the entry screen is shown, and tapping the school
     * text starts a login. The nickname always comes from settings, which the login receiver
     * updates first.
     */
    private void initUserInfo() {
        UserProfile settings = MyApplication.getInstance().getSettings();
        AuthUser user = AccountManager.getInstance().getCurrentUser();
        TextView schoolInfo = (TextView) findViewById(R.id.exam_result_school_info);
        if (user != null) {
            ImageView userImage = (ImageView) findViewById(R.id.exam_result_user_image);
            ImageLoaderProvider.getImageLoader().displayImage(user.getAvatar(), userImage, getDisplayImageOptions());
            schoolInfo.setText(String.format("%s-%s", settings.getCityName(), settings.getSchoolName()));
            schoolInfo.setOnClickListener(null);
        } else {
            ImageView userImage = (ImageView) findViewById(R.id.exam_result_user_image);
            userImage.setImageResource(settings.getNoUserAvatarRes());
            schoolInfo.setOnClickListener(this);
        }
        ((TextView) findViewById(R.id.exam_result_name)).setText(settings.getNickname());
    }

    @Override
    protected void doButtonLeft() {
        if (!questionsLoading) {
            if (!fromExamList) {
                if (errorCount > 0) {
                    SmartRabbitController.SmartRabbitMessage message = new SmartRabbitController.SmartRabbitMessage();
                    message.setMessage("本次共有" + errorCount + "道错题加入“我的错题”!");
                    MyApplication.getInstance().getRabbitController().showMessage(message);
                }
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            } else {
                finish();
            }
        }
    }

    /**
     * Builds the values handed to the share template. Without a logged-in user the avatar is an
     * empty string, and the nickname is stored under both "name" and "nickName".
     */
    private Map<String, String> getContextShareMap() {
        UserProfile settings = MyApplication.getInstance().getSettings();
        AuthUser user = AccountManager.getInstance().getCurrentUser();
        String avatar = "";
        if (user != null) {
            avatar = user.getAvatar();
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("avatar", avatar);
        map.put("score", String.valueOf(result));
        map.put("elapse", usedTime);
        map.put("name", settings.getNickname());
        map.put("type", String.valueOf(shareType));
        map.put("nickName", settings.getNickname());
        map.put("cityName", settings.getCityName());
        map.put("schoolName", settings.getSchoolName());
        return map;
    }

    /**
     * Makes dataList ready before questions are viewed. With no list and a positive examId, the
     * questions are read from the store, and a toast appears if that yields none. With a list
     * already present, reset() is called on each question. The method is synchronized on the
     * activity, so two calls cannot load or reset at the same time.
     */
    private synchronized void prepareQuestions() {
        if (dataList == null) {
            if (examId > 0) {
                dataList = PracticeStore.getExamQuestions(examId);
                if (MiscUtils.isEmpty(dataList)) {
                    Toast.makeText(this, "从试卷还原题目的时候，发现数据不一致！", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            for (Question question : dataList) {
                question.reset();
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.exam_result_school_info:
                LoginUtils.login(this);
                return;
            case R.id.exam_result_error_list:
                prepareQuestions();
                if (MiscUtils.isNotEmpty(dataList)) {
                    // Collects questions whose selected index is neither 0 nor the answer index.
                    // For example, selected 2 with answer 3 is kept, while selected 0, or selected
                    // 3 with answer 3, is left out.
                    List<Question> group = new ArrayList<Question>();
                    for (Question question : dataList) {
                        int selectedIndex = question.getSelectedIndex();
                        if (selectedIndex != 0 && selectedIndex != question.getAnswerIndex()) {
                            group.add(question);
                        }
                    }
                    if (MiscUtils.isNotEmpty(group)) {
                        // Mode 6 opens the practice screen for viewing answers, with the answer
                        // card result panel turned off and a custom title.
                        intent = new Intent(this, Practice2.class);
                        intent.putExtra("__pratice_mode__", 6);
                        intent.putExtra("__view_answer_data_list__", new QuestionDataList(group));
                        intent.putExtra("intent_show_answer_card_reslut_panel", false);
                        intent.putExtra("intent_custom_title_name","查看错题");
                        startActivity(intent);
                    } else {
                        MiscUtils.showToast("当前考试没有错题哟！");
                    }
                }
                // The analytics event is logged whether or not a list was shown, named by where
                // the screen was opened from.
                if (fromExamList) {
                    AppHelper.onEvent(buildEventNameOneOrFour("考试记录-考试结果-查看错题"));
                } else {
                    AppHelper.onEvent(buildEventNameOneOrFour("模拟考试-考试结果-查看错题"));
                }
                break;
            case R.id.exam_result_all_list:
                prepareQuestions();
                // If no questions are available nothing opens, but the event below is still
                // logged.
                if (MiscUtils.isNotEmpty(dataList)) {
                    intent = new Intent(this, Practice2.class);
                    intent.putExtra("__pratice_mode__", 6);
                    intent.putExtra("__view_answer_data_list__", new QuestionDataList(dataList));
                    intent.putExtra("intent_custom_title_name", "查看试卷");
                    startActivity(intent);
                }
                if (fromExamList) {
                    AppHelper.onEvent(buildEventNameOneOrFour("考试记录-考试结果-查看试卷"));
                } else {
                    AppHelper.onEvent(buildEventNameOneOrFour("模拟考试-考试结果-查看试卷"));
                }
                break;
            case R.id.exam_result_try_again:
                // Returns to the entry screen for a new exam and closes this one.
                restartExam();
                AppHelper.onEvent(buildEventNameOneOrFour("模拟考试-考试结果-再做一次"));
                break;
            case R.id.exam_result_share_btn:
                // Shares with the template chosen in initData, passing null as the third argument.
                ShareManager.getInstance().share(shareId, getContextShareMap(), null);
                if (fromExamList) {
                    AppHelper.onEvent(buildEventNameOneOrFour("考试记录-考试结果-炫耀一下"));
                } else {
                    AppHelper.onEvent(buildEventNameOneOrFour("模拟考试-考试结果-炫耀一下"));
                }
                break;
            case R.id.exam_result_moon_btn:
                MoonManager.getInstance().trigger(this, moonEvent);
                AppHelper.onEvent(buildEventNameOneOrFour("模拟考试-考试结果-车神特权"));
                break;
            case R.id.exam_result_anwei_btn:
                // Opens a fixed page through the activity navigator. This button is made visible
                // only for a failing score.
                ActivityNavigator.navigate("http://news.nav.example/article/joke", false);
                AppHelper.onEvent("考试结果-求安慰按钮");
                break;
            case R.id.close_btn:
                doButtonLeft();
                break;
        }
    }

    private void restartExam() {
        startActivity(new Intent(ExamResult.this, ExamLogin.class));
        finish();
    }

    /**
     * Rounds the avatar with a 360 pixel radius and caches it in memory and on disk. The default
     * login avatar is shown when the URI is empty or loading fails.
     */
    private DisplayImageOptions getDisplayImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.displayer(new RoundedBitmapDisplayer(360));
        builder.showImageOnFail(R.drawable.jiakao_kaoshijieguo_denglutouxiang);
        builder.showImageForEmptyUri(R.drawable.jiakao_kaoshijieguo_denglutouxiang);
        return builder.build();
    }

    @Override
    protected String getPageName() {
        return "考试结果页";
    }

    /**
     * Copies the new user's nickname into settings before calling initUserInfo, which reads the
     * nickname from settings.
     */
    private class ResultLoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cn.mucang.android.account.ACTION_LOGINED".equals(intent.getAction())) {
                MyApplication.getInstance().getSettings().setNickname(AccountManager.getInstance().getCurrentUser().getNickname());
                MyApplication.getInstance().getSettings().save();
                initUserInfo();
            }
        }
    }
}
