/*
 * Base class for the main subject screens. It loads the user settings in onCreate, positions the
 * subject description header, and provides launchers that each log an analytics event and open a
 * practice, exam, ranking, club or web screen. Subclasses supply initViews and findViewById, and
 * findViewById must resolve R.id.frag_main_subject_desc by the time onViewCreated runs, because
 * the header logic depends on it. Six launchers start Practice2 with a "__pratice_mode__" number
 * and, in some cases, a "__from_index__". The self exam launcher resolves its address on
 * background tasks and returns to the UI thread to open it.
 */
package com.zenranix.jiakao.android.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.mucang.android.core.activity.HTML5WebView2;
import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.saturn.activity.ClubMainActivity;
import cn.mucang.android.sdk.advert.ad.AdView;
import cn.mucang.android.synchronization.SyncManager;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.BaseFragment;
import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.ExamLogin;
import com.zenranix.jiakao.android.Practice2;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.RankWebView;
import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.api.SelfExamUrlApi;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.data.QuestionDataList;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class MainBaseFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Settings object assigned in onCreate; it is null before then.
     */
    protected UserProfile progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progress = MyApplication.getInstance().getSettings();
    }

    /**
     * Does nothing if the subclass never assigned scrollView.
     */
    public void scrollToBottom() {
        if (scrollView != null) {
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    protected ScrollView scrollView;
    protected TextView subjectDescView;

    /**
     * Set through setTopMarginEnabled and read only in onViewCreated, so it must be set before the
     * view is created.
     */
    private boolean needsTopMargin;
    /**
     * Last margin applied, in pixels, used to skip redundant layout updates; it starts at 0.
     */
    private int currentTopMargin;

    /**
     * Clamps the slide displacement to the range from -2O to -O, where O is the dimension
     * main_behind_view_top_margin, then adds O, so the applied margin lies between -O and 0.
     * Example with O = 40: a displacement of -10 becomes -40 and gives 0, -60 gives -20, and -100
     * becomes -80 and gives -40.
     */
    public void adjustTopMargin(int slideDisplacement) {
        // The margin is only adjusted on API levels above 17; on older devices the header keeps
        // its layout margin.
        if (Build.VERSION.SDK_INT > 17) {
            int originTopMargin = getResources().getDimensionPixelOffset(R.dimen.main_behind_view_top_margin);
            int limit = -originTopMargin * 2; // 两倍
            int topMargin;
            if (slideDisplacement > -originTopMargin) {
                topMargin = -originTopMargin;
            } else if (slideDisplacement < limit) {
                topMargin = limit;
            } else {
                topMargin = slideDisplacement;
            }

            applyTopMargin(originTopMargin + topMargin);
        }
    }

    private void applyTopMargin(int topMargin) {
        if (currentTopMargin != topMargin) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subjectDescView.getLayoutParams();
            params.topMargin = topMargin;
            subjectDescView.setLayoutParams(params);
            currentTopMargin = topMargin;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        subjectDescView = (TextView) findViewById(R.id.frag_main_subject_desc);
        // Passing -2O lands exactly on the lower bound, so a header that needs the margin starts
        // shifted up by the full O.
        if (needsTopMargin) {
            adjustTopMargin(-getResources().getDimensionPixelOffset(R.dimen.main_behind_view_top_margin) * 2);
        }
        setupSubjectDescClick();
    }

    protected void setupSubjectDescClick() {
        // The context is cast to Activity, and clicks are only forwarded when it is a
        // MainActivity.
        final Activity activity = (Activity) getContext();
        if (activity != null) {
            subjectDescView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) activity;
                        mainActivity.onSubjectSwitched();
                    }
                }
            });
        }
    }

    protected abstract void initViews();

    /**
     * When up is true the ic_drop_down drawable is shown, otherwise ic_drop_up; the call does
     * nothing while the fragment is detached.
     */
    public void updateSubjectDescArrow(boolean up) {
        if (getActivity() != null) {
            Drawable arrow = up
                    ? getActivity().getResources().getDrawable(R.drawable.ic_drop_down)
                    : getActivity().getResources().getDrawable(R.drawable.ic_drop_up);
            subjectDescView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        // Reset so that the next applyTopMargin compares against 0 again.
        currentTopMargin = 0;
    }

    private AdView adView;

    public void startOrderedPractice() {
        AppHelper.onEvent(buildEventName("顺序练习"));
        UserProfile ucb = MyApplication.getInstance().getSettings();
        // Saved position for the current kemu and car style; 0 means practice starts from the
        // first question.
        final int index = SyncManager.getInstance().getOrderPracticeIndex(AppHelper.getKemuStyle2(), AppHelper.getCarStyle2());
        final long ts = ucb.getSequenceTime();

        // 距上次练习超过两天且有进度时，询问是否继续上次
        if (System.currentTimeMillis() - ts > 3600 * 24 * 2 * 1000
                && index > 0) {
            int totalCount = 1000;
            String alert = "您上次做到第" + (index + 1) + "题，想要继续练习吗？";
            AppHelper.showConfirmDialog(getActivity(), alert, "继续上次", "重新开始",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            Intent intent = new Intent(getActivity(),
                                    Practice2.class);
                            intent.putExtra("__pratice_mode__", 2);

                            if (index > 0) {
                                intent.putExtra("__from_index__", index);
                            }

                            startActivity(intent);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restart opens practice without "__from_index__" and then resets the
                            // answer cards with totalCount.
                            Intent intent = new Intent(getActivity(),
                                    Practice2.class);
                            intent.putExtra("__pratice_mode__", 2);
                            startActivity(intent);
                            PracticeStore.resetAnswerCards(totalCount);
                        }
                    });
        } else {
            Intent intent = new Intent(getActivity(), Practice2.class);
            intent.putExtra("__pratice_mode__", 2);
            if (index > 0) {
                intent.putExtra("__from_index__", index);
            }

            startActivity(intent);
        }
    }

    public void openRanking() {
        AppHelper.onEvent(buildEventName("排行榜"));
        Intent intent = new Intent(getActivity(), RankWebView.class);
        startActivity(intent);
    }

    public void startUndoneQuestions() {
        AppHelper.onEvent(buildEventName("未做题"));
        CommonListAdapter.ListItem li = PracticeStore.getUndoneListItem();
        // Unchecked cast of the "ids" extra of the undone list item.
        List<Integer> questionIds = (List<Integer>) li.extras.get("ids");
        // With no ids left, the user is offered the exam login screen instead of a practice.
        if (MiscUtils.isEmpty(questionIds)) {
            AppHelper.showConfirmDialog(getActivity(), "您已做完所有题目，赶紧去参加考试吧！", "确定", "取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().startActivity(new Intent(getActivity(), ExamLogin.class));
                        }
                    }, null);
        } else {
            // Each id is wrapped in a Question and passed as a QuestionDataList in mode 8,
            // starting at index 0 and using the list item's title.
            List<Question> qds = new LinkedList<>();
            for (Integer id : questionIds) {
                qds.add(new Question(id));
            }
            QuestionDataList qdl = new QuestionDataList(qds);
            Intent intent = new Intent(getActivity(), Practice2.class);
            intent.putExtra("__pratice_mode__", 8);
            intent.putExtra("__qiang_hua_data_list__", qdl);
            intent.putExtra("__intent_title__", li.title);
            intent.putExtra("__from_index__", 0);
            getActivity().startActivity(intent);
        }
    }

    public void startRandomPractice() {
        AppHelper.onEvent(buildEventName("随机练习"));
        // Random practice and hard practice both start from the same practice index stored in the
        // settings.
        int index = MyApplication.getInstance().getSettings().getPracticeIndex();
        Intent intent = new Intent(getActivity(), Practice2.class);
        intent.putExtra("__pratice_mode__", 3);
        intent.putExtra("__from_index__", index);
        startActivity(intent);
    }

    public void openExamRecords() {
        AppHelper.onEvent(buildEventName("考试记录"));
        Intent intent = new Intent(getActivity(), CommonList.class);
        intent.putExtra("__list_type__", 1989);
        intent.putExtra("__title__", "考试记录");
        startActivity(intent);
    }

    public void showNotOpen() {
        MiscUtils.showToast("暂未开通");
    }

    public void startFavoritePractice() {
        AppHelper.onEvent(buildEventName("收藏题"));
        // The count only covers the current kemu; when it is zero a toast is shown and no screen
        // opens.
        if (PracticeStore.countFavoriteQuestionsByKemu(AppHelper.getKemuStyle2()) > 0) {
            Intent intent = new Intent(getActivity(), Practice2.class);
            intent.putExtra("__chapter__", 0);
            intent.putExtra("__pratice_mode__", 4);
            getActivity().startActivity(intent);
        } else {
            MiscUtils.showToast("当前收藏为空哟！");
        }
    }

    public void startWrongPractice() {
        AppHelper.onEvent(buildEventName("答错题"));
        if (PracticeStore.countErrorQuestionsByKemu(AppHelper.getKemuStyle2()) > 0) {
            Intent intent = new Intent(getActivity(), Practice2.class);
            intent.putExtra("__chapter__", 0);
            intent.putExtra("__pratice_mode__", 5);
            getActivity().startActivity(intent);
        } else {
            MiscUtils.showToast("当前错题为空哟！");
        }
    }

    public void startSpecialPractice() {
        AppHelper.onEvent(buildEventName("专项练习"));
        Intent intent = new Intent(getActivity(), CommonList.class);
        intent.putExtra("__list_type__", 1988);
        intent.putExtra("__title__", "专项练习");
        startActivity(intent);
    }

    /**
     * Returns true until a value has been stored in the "new_questions_first_login" preferences.
     */
    public static boolean getShowSkillHotPoint() {
        return MiscUtils.getBooleanPref("new_questions_first_login", SHOW_SKILL_HOT_POINT_KEY, true);
    }

    private static final String SHOW_SKILL_HOT_POINT_KEY = "Subject2Controller.SHOW_SKILL_HOT_POINT_KEY";

    public static void setShowSkillHotPoint(boolean show) {
        MiscUtils.putBooleanPref("new_questions_first_login", SHOW_SKILL_HOT_POINT_KEY, show);
    }

    public void startHardPractice() {
        AppHelper.onEvent(buildEventName("难题攻克"));
        int index = MyApplication.getInstance().getSettings().getPracticeIndex();
        Intent intent = new Intent(getActivity(), Practice2.class);
        intent.putExtra("__pratice_mode__", 10);
        intent.putExtra("__from_index__", index);
        startActivity(intent);
    }

    private ProgressDialog progressDialog;

    public void startSelfExam(final String url) {
        AppHelper.onEvent(buildEventName("自学直考"));

        // The dialog is created once, on first use, and reused afterwards; it cannot be dismissed
        // by a touch outside.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("请稍候...");
            progressDialog.setCanceledOnTouchOutside(false);
        }

        progressDialog.show();
        // The outer task waits off the UI thread, while the inner task calls
        // SelfExamUrlApi.getExamUrl and counts the latch down when it finishes.
        AppRuntime.execute(new Runnable() {
            @Override
            public void run() {
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                // A one-element array lets the inner anonymous class hand its result back to the
                // waiting task.
                final String[] resolvedUrl = new String[1];
                AppRuntime.execute(new Runnable() {
                    @Override
                    public void run() {
                        SelfExamUrlApi loader = new SelfExamUrlApi();
                        resolvedUrl[0] = loader.getExamUrl(url);
                        countDownLatch.countDown();
                    }
                });

                // 最多等待 3 秒，超时则按未取到地址处理
                try {
                    // When the wait times out, or is interrupted (the stack trace is printed and
                    // execution continues), resolvedUrl[0] may still be null, and openSelfExamUrl
                    // then falls back.
                    countDownLatch.await(3000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                openSelfExamUrl(resolvedUrl[0]);
            }
        });
    }

    private void openSelfExamUrl(final String url) {
        // Runs on the UI thread. If the fragment is detached or its activity is finishing, the
        // whole block is skipped, including dismissing the dialog.
        AppRuntime.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // A null or empty address opens the fallback page with id 1L and the title
                    // "自学直考" instead of the web view.
                    if (MiscUtils.isNotEmpty(url)) {
                        Intent intent = new Intent(getActivity(), HTML5WebView2.class);
                        intent.putExtra("defaultTitle", "自学直考");
                        intent.putExtra("showProgress", true);
                        intent.putExtra("useHashConnectParams", true);
                        intent.putExtra("baseURL", url);
                        getActivity().startActivity(intent);
                    } else {
                        AppHelper.openFallbackPage(getActivity(), 1L, "自学直考");
                    }
                }
            }
        });
    }

    public void openClub(long clubId) {
        Intent intent = new Intent(getActivity(), ClubMainActivity.class);
        intent.putExtra("__club_id__", clubId);
        startActivity(intent);
    }

    /**
     * Subclasses resolve ids against their own view hierarchy.
     */
    protected abstract android.view.View findViewById(int resId);

    /**
     * Empty hook for subclasses to override.
     */
    protected void onLoadFinished() {
    }

    protected void updateSubjectDescVisibility() {
        // The header is hidden when the current kemu is KEMU_CERTIFICATE and shown for every other
        // kemu.
        if (AppHelper.getKemuStyle2() == KemuStyle.KEMU_CERTIFICATE) {
            subjectDescView.setVisibility(View.GONE);
        } else {
            subjectDescView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only takes effect if called before onViewCreated.
     */
    public void setTopMarginEnabled(boolean needTopMargin) {
        this.needsTopMargin = needTopMargin;
    }
}
