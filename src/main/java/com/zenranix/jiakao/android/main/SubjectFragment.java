/*
 * Fragment for one exam subject's practice home page: it inflates the page, wires each entry to a
 * practice mode, shows a predicted score coloured against a pass line next to a study-day count,
 * and fills counters and progress bars with question statistics. Statistics are counted on a
 * background thread and posted back to the UI thread. The subject field picks the subject-one or
 * subject-four branch throughout, and the inherited progress level picks beginner or advanced
 * behaviour. onCreateView must run first, since every lookup searches the inflated scroll view.
 * onViewCreated then binds and fills the views, and onResume refreshes them.
 */
package com.zenranix.jiakao.android.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.mucang.android.account.AccountManager;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.share.ShareManager;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.AnswerSkillActivity;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.controller.ExamPredictController;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.database.QuestionDatabase;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubjectFragment extends MainBaseFragment {

    private TextView sequenceCount;
    private TextView randomCount;

    private TextView vipRightsStatus;
    private TextView vipQuestion;

    /**
     * Maximum of the special-practice progress bar. The background statistics task writes it: 300
     * or 204 for advanced users, or the tag question sum from getTagIdsClause for beginners.
     */
    private int totalCount;
    private TextView specialCount;
    private TextView questionUndoCount;
    private TextView errorCount;

    private TextView skillText;

    private Button scoreShareButton;

    private TextView trafficSignsText;
    private TextView favorCount;

    /**
     * Every subject check compares against this starting value, which selects subject-one labels,
     * scores and stats; any other value selects the subject-four branch.
     */
    private int subject = 201501041;

    /**
     * Progress bars filled by loadStatistics; they stay null until initViews2 binds them.
     */
    private ColorfulProgress progressSequence;
    private ColorfulProgress progressRandom;
    private ColorfulProgress progressSpecial;
    private ColorfulProgress progressUndo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and kept in the inherited scrollView; findViewById below
        // searches only this view, so no lookup works before this runs.
        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_subject1, null);//设置科目一的页面视图

        return scrollView;
    }

    private void initData() {
    }

    //根据ID查找视图
    @Override
    protected View findViewById(int resId) {
        return scrollView.findViewById(resId);
    }

    @Override
    protected void updateSubjectDescVisibility() {//是否显示科目信息
        super.updateSubjectDescVisibility();

        // Levels above 2 label the second entry as hard-question practice and others as special
        // practice; the click handling for the same entry in onClick follows the same split.
        TextView anchor2 = (TextView) findViewById(R.id.anchor2);
        if (isAdvanced()) {//显示进阶用户信息
            anchor2.setText("难题攻克");
        } else {//显示初学者信息
            anchor2.setText("专项练习");
        }

        // vipRightsStatus must already be bound; initViews2 binds it before its first call here,
        // and later calls come from onResume.
        updateVipButton();//更新按钮的显示
    }

    public void updateVipButton() {
        // Because && binds tighter than ||, this reads: logged in with VIP available and at least
        // five permission ids for the current level, or logged in with VIP active. Example: a
        // logged-in user with active VIP gets the red background whatever the permission count,
        // and a logged-out user always gets the grey one.
        if (AccountManager.getInstance().getCurrentUser() != null && progress.isVipAvailable() && getPermissionIds(progress.getLevel()).size() >= 5
                || AccountManager.getInstance().getCurrentUser() != null && progress.isVipActive()) {
            vipRightsStatus.setText("暂未开通");
            vipRightsStatus.setBackgroundResource(R.drawable.jiakao_shouye_btn_vip_bg_red);
        } else {
            vipRightsStatus.setText("暂未开通");
            vipRightsStatus.setBackgroundResource(R.drawable.jiakao_shouye_btn_vip_bg_hui);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All view binding and the first display happen here, after onCreateView has filled
        // scrollView.
        initViews2();
    }

    @Override
    public void onClick(View v) {//处理控件点击
        if (v == scoreShareButton) {//分享预测成绩
            // A score of 0 or less means there is no prediction yet, so the share goes out without
            // arguments; otherwise the score and the study-day count are passed as strings.
            if (getPredictScore() <= 0) {
                ShareManager.getInstance().share("jiakaobaodian-yuce1", null, null);
            } else {
                Map<String, String> args = new HashMap<>();
                args.put("score", "" + getPredictScore());
                args.put("day", "" + getStudyDays());
                ShareManager.getInstance().share("jiakaobaodian-yuce", args, null);
            }
        } else {
            switch (v.getId()) {
                case R.id.shunxu_lianxi://顺序练习
                    startOrderedPractice();
                    return;
                case R.id.suiji_lianxi://随机练习
                    startRandomPractice();
                    return;
                case R.id.mingshi_tiku://名师题库
                    showNotOpen();
                    return;
                case R.id.zhuanxiang_lianxi://专项练习
                    // Uses the same level split as the entry's label: levels 3 and up open
                    // hard-question practice, lower levels open special practice.
                    if (isAdvanced()) {
                        startHardPractice();
                        return;
                    } else {
                        startSpecialPractice();
                        return;
                    }
                case R.id.weizuo_ti://未做的练习
                    startUndoneQuestions();
                    return;
                case R.id.moni_kaoshi://模拟考试
                    startMockExam();
                    return;
                case R.id.paihang_bang:
                    openRanking();//打开排行榜
                    return;
                case R.id.kaoshi_jilu://考试记录系统
                    openExamRecords();
                    return;
                case R.id.wode_cuoti://错题
                    startWrongPractice();
                    return;
                case R.id.wode_shoucang://收藏系统
                    startFavoritePractice();
                    return;
                case R.id.jiaotong_biaozhi://交通标志
                    openTrafficSigns();
                    return;
                case R.id.fagui_jiqiao://法规技巧
                    openAnswerSkills();
                    return;
                case R.id.zixue_zhikao://自学直考
                    // The current kemu style string, with every occurrence of "kemu" removed, is
                    // passed as the self-exam argument.
                    startSelfExam(AppHelper.getKemuStyle2().getKemuStyle().replace("kemu", ""));
                    return;
                case R.id.youwen_bida://有问必答
                    // Each of these two entries logs an event under its label before opening its
                    // club.
                    AppHelper.onEvent(buildEventName("有问必答"));
                    openClub(546L);//打开有问必答
                    return;
                case R.id.kaoqian_xuyuan://考前许愿
                    AppHelper.onEvent(buildEventName("考前许愿"));
                    openClub(351L);
                    return;
                default:
                    return;
            }
        }
    }

    private boolean isAdvanced() {//看是否进阶用户进阶用户:专项题和难题库；初级：专项练习用户
        // Example: level 3 counts as advanced and level 2 does not.
        return progress.getLevel() > 2;
    }

    private void openAnswerSkills() {
        Intent intent = new Intent(getActivity(), AnswerSkillActivity.class);//答题技巧
        // Passes the current subject so the skill page matches this fragment.
        intent.putExtra("subject", subject);
        startActivity(intent);
    }

    private void openTrafficSigns() {
        startActivity(new Intent(getActivity(), TrafficSignsActivity.class));//交通标识
    }

    /**
     * Binds every view and click listener, then runs the display steps in a fixed order: the
     * onPrepareViews hook, the label and VIP update, the forecast title, the predicted score
     * through initViews, and finally the onViewsReady hook. Binding must come first because each
     * later step reads the bound fields.
     */
    private void initViews2() {
        progressSequence = (ColorfulProgress) findViewById(R.id.progress0);//顺序练习的滚动条
        progressRandom = (ColorfulProgress) findViewById(R.id.progress1);
        progressSpecial = (ColorfulProgress) findViewById(R.id.progress2);
        progressUndo = (ColorfulProgress) findViewById(R.id.progress3);
        vipQuestion = (TextView) findViewById(R.id.vip_question);
        vipRightsStatus = (TextView) findViewById(R.id.vip_rights_status);

        findViewById(R.id.shunxu_lianxi).setOnClickListener(this);
        findViewById(R.id.suiji_lianxi).setOnClickListener(this);
        findViewById(R.id.mingshi_tiku).setOnClickListener(this);
        findViewById(R.id.zhuanxiang_lianxi).setOnClickListener(this);
        findViewById(R.id.weizuo_ti).setOnClickListener(this);
        findViewById(R.id.moni_kaoshi).setOnClickListener(this);
        findViewById(R.id.paihang_bang).setOnClickListener(this);
        findViewById(R.id.kaoshi_jilu).setOnClickListener(this);
        findViewById(R.id.wode_cuoti).setOnClickListener(this);
        findViewById(R.id.wode_shoucang).setOnClickListener(this);
        findViewById(R.id.jiaotong_biaozhi).setOnClickListener(this);
        findViewById(R.id.fagui_jiqiao).setOnClickListener(this);
        findViewById(R.id.zixue_zhikao).setOnClickListener(this);
        findViewById(R.id.youwen_bida).setOnClickListener(this);
        findViewById(R.id.kaoqian_xuyuan).setOnClickListener(this);
        sequenceCount = (TextView) findViewById(R.id.shunxu_lianxi_count);
        randomCount = (TextView) findViewById(R.id.suiji_lianxi_count);
        specialCount = (TextView) findViewById(R.id.zhuanxiang_lianxi_count);
        questionUndoCount = (TextView) findViewById(R.id.question_undo_count);
        errorCount = (TextView) findViewById(R.id.error_count);
        favorCount = (TextView) findViewById(R.id.favor_count);
        trafficSignsText = (TextView) findViewById(R.id.traffic_signs);
        skillText = (TextView) findViewById(R.id.skill);
        scoreShareButton = (Button) findViewById(R.id.score_share);
        scoreShareButton.setOnClickListener(this);

        //初始化其他控件
        onPrepareViews();

        updateSubjectDescVisibility();//界面更新

        updateForecastTitle();//预测标题

        initViews();

        onViewsReady();
    }

    private void updateForecastTitle() {
        // Only the non-default subject rewrites subjectDescView; for the default subject the
        // layout's text is kept.
        if (subject == 201501041) {
            ((TextView) findViewById(R.id.tv_forecast_title)).setText("科目一成绩预测");
        } else {
            ((TextView) findViewById(R.id.tv_forecast_title)).setText("科目四成绩预测");
            subjectDescView.setText("科目四 · 理论考");
        }
    }

    @Override
    public void initViews() {
        // Certificate mode hides the description and loads the score under KEMU_CERTIFICATE
        // instead of KEMU_1; the non-default subject always loads KEMU_4.
        if (subject == 201501041) {//科目一
            KemuStyle kemuStyle = KemuStyle.KEMU_1;
            if (AppHelper.getKemuStyle2() == KemuStyle.KEMU_CERTIFICATE) {//考证模式
                subjectDescView.setVisibility(View.GONE);
                kemuStyle = KemuStyle.KEMU_CERTIFICATE;//设为考证
            }

            this.showPredictScore(ExamPredictController.getInstance().loadPredictScore(AppHelper.getCarStyle2(), kemuStyle));//预测成绩
        } else {
            this.showPredictScore(ExamPredictController.getInstance().loadPredictScore(AppHelper.getCarStyle2(), KemuStyle.KEMU_4));
        }
    }

    private int getPredictScore() {
        // Chooses only between KEMU_1 and KEMU_4 by subject, without the certificate-mode check
        // that initViews makes.
        if (subject == 201501041) {
            return ExamPredictController.getInstance().loadPredictScore(AppHelper.getCarStyle2(), KemuStyle.KEMU_1);
        }
        return ExamPredictController.getInstance().loadPredictScore(AppHelper.getCarStyle2(), KemuStyle.KEMU_4);
    }

    /**
     * Both hooks are empty in this class; initViews2 calls this one before the display steps and
     * onViewsReady after them.
     */
    public void onPrepareViews() {
    }

    public void onViewsReady() {
    }

    public void showPredictScore(int score) {
        int color = -65536;
        TextView scoreText = (TextView) findViewById(R.id.predict_text);
        TextView redLine = (TextView) findViewById(R.id.predict_sub_text);
        String str;
        int red_view_visible;
        int text_color;
        // A positive score is shown as digits with the sub text visible (0 is View.VISIBLE) and
        // gets the passing colour only when it reaches the threshold. Example: with a default car
        // style the threshold is 90, so 92 gets the passing colour and 85 keeps the other one.
        // Otherwise "?" is shown and the sub text is gone (8 is View.GONE).
        if (score > 0) {
            str = String.valueOf(score);
            red_view_visible = 0;
            text_color = score >= getPassThreshold() ? -15158035 : color;
        } else {
            str = "?";
            red_view_visible = 8;
            text_color = color;
        }
        scoreText.setText(str);
        scoreText.setTextColor(text_color);
        ((TextView) findViewById(R.id.predict_defeat_text)).setText("我学习驾考已经" + getStudyDays() + "天了");
        redLine.setVisibility(red_view_visible);
        redLine.setTextColor(text_color);
    }

    private int getStudyDays() {
        int days = 0;
        // The first start time is parsed with this pattern; if the parse or daysBetween throws,
        // days stays at 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        try {
            c1.setTime(sdf.parse(AppRuntime.getFirstStartTime()));
            c2.setTimeInMillis(System.currentTimeMillis());
            days = AppHelper.daysBetween(c1, c2);
        } catch (Exception e) {
            e.printStackTrace();

            // Both paths clamp the result to at least 1, so a daysBetween result of 0, or a
            // failure, shows 1 day, while a result of 12 shows 12.
            if (days >= 1) {
                return days;
            }
            return 1;
        }
        if (days >= 1) {
            return days;
        }
        return 1;
    }

    private int getPassThreshold() {
        int passThreshold;
        // HUO_YUN and KE_YUN pass at 80; every other car style needs 90.
        switch (AppHelper.getCarStyle2()) {//确定合格的标准
            case HUO_YUN:
                passThreshold = 80;
                break;
            case KE_YUN:
                passThreshold = 80;
                break;
            default:
                passThreshold = 90;
                break;
        }
        return passThreshold;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels, the VIP background and all counts refresh on each resume, so returning from a
        // practice screen shows updated numbers.
        updateSubjectDescVisibility();//显示科目信息
        loadStatistics();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void loadStatistics() {
        final KemuStyle kemuStyle3;
        // Certificate mode wins over the subject; otherwise the non-default subject gives KEMU_4
        // and the default one KEMU_1. The final copy lets both anonymous runnables capture the
        // choice.
        KemuStyle kemu = KemuStyle.KEMU_1;
        if (AppHelper.getKemuStyle2() == KemuStyle.KEMU_CERTIFICATE) {
            kemu = KemuStyle.KEMU_CERTIFICATE;
        } else if (subject != 201501041) {
            kemu = KemuStyle.KEMU_4;
        }
        kemuStyle3 = kemu;
        // Counting runs on a background thread, and views are only touched in the runnable posted
        // back to the UI thread.
        AppRuntime.execute(new Runnable() {//在后台线程统计
            @Override
            public void run() {
                final int totalQuestions = QuestionDatabase.getQuestionCount();//获取试题数量
                final int sequencePractices = PracticeStore.countUndoneQuestions(kemuStyle3);//未做的题目数量
                final List sequenceItems = PracticeStore.getAnswerCards(1000);//获取答题卡的数量
                final List randomItems = PracticeStore.getAnswerCards(2000);
                int specialNum;
                // Advanced users count answer cards; totalCount becomes 204 only when the level is
                // exactly 3 and the subject is the non-default one, while every other advanced
                // case, including levels above 3, keeps 300.
                if (isAdvanced()) {//高级用户,安排的练习
                    specialNum = PracticeStore.getAnswerCards(60000).size();//根据考试的类型设置难题的数量
                    totalCount = 300;
                    if (progress.getLevel() == 3) {
                        if (subject == 201501041) {
                            totalCount = 300;
                        } else {
                            totalCount = 204;
                        }

                    }
                } else {
                    // On the beginner path getTagIdsClause also resets totalCount to the summed
                    // question count of the listed nodes, so the bar's maximum matches the tags
                    // being counted.
                    specialNum = PracticeStore.countAnswerCardsInTags(getTagIdsClause());//安排的专项练习的题数
                }
                final int specialNum2 = specialNum;
                // totalCount was written earlier in this same run before the post, so the UI
                // runnable reads this run's value.
                AppRuntime.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {//在UI线程回调，更新页面
                        sequenceCount.setText("" + sequenceItems.size());
                        randomCount.setText("" + randomItems.size());
                        specialCount.setText("" + specialNum2);
                        // This text is recounted on the UI thread, while the undone-questions bar
                        // uses the sequencePractices value counted in the background.
                        questionUndoCount.setText("" + PracticeStore.countUndoneQuestions(kemuStyle3));//未做的题目数量
                        progressSequence.setMaxProgress(totalQuestions);
                        progressRandom.setMaxProgress(totalQuestions);
                        progressSpecial.setMaxProgress(totalCount);
                        progressUndo.setMaxProgress(totalQuestions);
                        progressSequence.setProgress(sequenceItems.size());
                        progressRandom.setProgress(randomItems.size());
                        progressSpecial.setProgress(specialNum2);
                        progressUndo.setProgress(sequencePractices);
                    }
                });
            }
        });

        // These two counts run right away on the calling thread, so they are updated before the
        // background counts arrive.
        errorCount.setText("" + PracticeStore.countErrorQuestionsByKemu(kemuStyle3));//记录错题的题目
        favorCount.setText("" + PracticeStore.countFavoriteQuestionsByKemu(kemuStyle3));//记录收藏的题目
    }

    /**
     * Builds a quoted, comma-separated list of tag ids, e.g. ids 3 and 7 give "('3','7')". An
     * empty or missing sequence list gives "". totalCount is set anew to the sum of the nodes'
     * question counts.
     */
    private String getTagIdsClause() {
        totalCount = 0;
        List<CommonListAdapter.ListItem> listItems = MyApplication.getInstance().getSequenceItems();
        if (MiscUtils.isEmpty(listItems)) {
            return "";
        }

        List<CommonListAdapter.QiangHuaNodeData> qiangHuaNodeDataList = new ArrayList();
        List<Pair<Integer, Integer>> tags = QuestionDatabase.getQuestionTags();
        for (CommonListAdapter.ListItem li : listItems) {
            // List items without extras add neither tag ids nor questions to totalCount.
            if (li.extras != null) {
                qiangHuaNodeDataList.addAll((ArrayList) li.extras.get("data"));
                totalCount += QuestionDatabase.countQiangHuaQuestions(tags, (ArrayList) li.extras.get("data"));
            }
        }

        StringBuilder sb = new StringBuilder();

        sb.append("(");
        for (CommonListAdapter.QiangHuaNodeData data : qiangHuaNodeDataList) {
            sb.append("'").append(data.tagId).append("'").append(",");
        }
        if (!qiangHuaNodeDataList.isEmpty()) {
            // The trailing comma is dropped only when at least one tag was appended; if list items
            // exist but none yield tags, the result is "()" rather than "".
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        }
        sb.append(")");

        return sb.toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getStatName() {
        // The default subject reports the subject-one name; any other value reports the
        // subject-four name.
        if (subject == 201501041) {
            return "科目一";
        }
        return "科目四";
    }

    public void setSubject(int subject) {
        // Nothing is redrawn here: the forecast title is set only in initViews2, and the counts
        // follow on the next loadStatistics.
        this.subject = subject;
    }
}
