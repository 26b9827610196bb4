/*
 * Screen with two swipeable pages, practice and exam, under two header tabs. initUI builds both
 * pages once and hands them to a fixed two-item ViewPager that opens on the exam page. It also
 * wires the header, banner and page clicks to onClick. Counts of done questions and of passed or
 * failed exams are read from PracticeStore when a page is built, when the pager re-adds it, and on
 * each resume. Exam buttons show a loading overlay, build questions on a background thread and
 * then open Practice2 with the question list, while the VIP user count comes from a network call
 * made off the UI thread.
 */
package com.zenranix.jiakao.android.vip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.BaseActivity;
import com.zenranix.jiakao.android.Practice2;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.api.VipCountApi;
import com.zenranix.jiakao.android.data.ExamType;
import com.zenranix.jiakao.android.data.Question;
import com.zenranix.jiakao.android.data.QuestionDataList;
import com.zenranix.jiakao.android.database.PracticeStore;
import com.zenranix.jiakao.android.exam.ExamBuilder;
import com.zenranix.jiakao.android.intelligent.IntelligentExamBuilder;
import com.zenranix.jiakao.android.ui.LoadingOverlay;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

public class VipPracticeList extends BaseActivity implements View.OnClickListener {
    /**
     * Built in initUI; the refresh methods search it, so they only find views on pages that are
     * currently attached.
     */
    private ViewPager viewPager;

    @Override
    protected int getLayoutId() {
        return R.layout.vip_practice;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View contentView) {
        super.onViewLoad(savedInstanceState, contentView);
        // Records the remind time each time the screen opens, before the UI is built.
        VipHelper.saveVipExamRemindTime(this);
        initUI();
    }

    private void initUI() {
        findViewById(R.id.common_header).setVisibility(View.GONE);
        setTopTitle("VIP名师题库");
        ViewGroup contentPanel = (ViewGroup) findViewById(R.id.vip_practice_main_panel);
        View practicePage = createPracticePage();
        View examPage = createExamPage();
        viewPager = new ViewPager(this);
        bindPages(viewPager, practicePage, examPage);
        bindPageListener(viewPager);
        // Opens on page 1, the exam page; the delayed tab animation below highlights the right
        // header to match.
        viewPager.setCurrentItem(1);
        contentPanel.addView(viewPager, new ViewGroup.LayoutParams(-1, -1));

        findViewById(R.id.vip_practice_left_header).setOnClickListener(this);
        findViewById(R.id.vip_practice_right_header).setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.banner).setOnClickListener(this);

        // After 300 ms the selected tab keeps alpha 1 and grows from 1 to 1.05 while the other
        // shrinks to 0.9, the same sizes that onPageSelected later animates from.
        findViewById(R.id.vip_practice_right_header).postDelayed(new Runnable() {
            @Override
            public void run() {
                animateSelectedTab(findViewById(R.id.vip_practice_right_header), 1f, 1f, 1f, 1.05f);
                animateUnselectedTab(findViewById(R.id.vip_practice_left_header), 1f, 0.9f);
            }
        }, 300);
        // Fetched asynchronously; the count view keeps its layout text until the call returns.
        loadUserCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again whenever the activity comes back to the foreground, so counts include answers
        // made in screens opened from here.
        refreshKnowledgeCounts();
        refreshExamCounts();
    }

    private void loadUserCount() {
        // fetchVipUserCount runs on AppRuntime's background executor, and the result is written
        // back through runOnUiThread because Android views may only be touched on the UI thread.
        AppRuntime.execute(new Runnable() {
            @Override
            public void run() {
                final int userCount = new VipCountApi().fetchVipUserCount();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.vip_user_count)).setText(String.valueOf(userCount));
                    }
                });
            }
        });
    }

    private void refreshKnowledgeCounts() {
        // viewPager.findViewById only reaches attached pages, so a page the pager has destroyed
        // yields null and is skipped. A label is replaced only when its count is above zero: 12
        // gives "做了12题" with the check icon, while zero leaves the layout's own text.
        TextView knowledgeTextView = (TextView) viewPager.findViewById(R.id.vip_knowledge_text);
        if (knowledgeTextView != null) {
            int knowledgeCount = PracticeStore.countSpecialAnswerCards();
            if (knowledgeCount > 0) {
                knowledgeTextView.setText("做了" + knowledgeCount + "题");
                knowledgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.jiakao_icon_vip_dui_n, 0, 0, 0);
            }
        }
        TextView nantiTextView = (TextView) viewPager.findViewById(R.id.vip_nanti_text);
        if (nantiTextView != null) {
            int nantiCount = PracticeStore.countExamSetOneAnswers();
            if (nantiCount > 0) {
                nantiTextView.setText("做了" + nantiCount + "题");
                nantiTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.jiakao_icon_vip_dui_n, 0, 0, 0);
            }
        }
        TextView yicuoTextView = (TextView) viewPager.findViewById(R.id.vip_yicuo_text);
        if (yicuoTextView != null) {
            int yicuoCount = PracticeStore.countExamSetTwoAnswers();
            if (yicuoCount > 0) {
                yicuoTextView.setText("做了" + yicuoCount + "题");
                yicuoTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.jiakao_icon_vip_dui_n, 0, 0, 0);
            }
        }
    }

    private void refreshExamCounts() {
        // Three exam types, each with its own pair of pass and fail labels.
        setPassFailTexts(R.id.quanzhen_pass_text, R.id.quanzhen_not_pass_text, ExamType.VIP_REAL_EXAM);
        setPassFailTexts(R.id.undone_pass_text, R.id.undone_not_pass_text, ExamType.VIP_UNDONE_FIRST_EXAM);
        setPassFailTexts(R.id.kaoqian_moni_pass_text, R.id.kaoqian_moni_not_pass_text, ExamType.INTELLIGENT_EXAM);
    }

    /**
     * Writes "通过N" and "未通过M" from PracticeStore's counts for the type; labels on a detached page
     * are skipped.
     */
    private void setPassFailTexts(int passId, int failId, ExamType examType) {
        TextView passTextView = (TextView) viewPager.findViewById(passId);
        if (passTextView != null) {
            passTextView.setText("通过" + PracticeStore.countPassedExams(examType));
        }
        TextView failTextView = (TextView) viewPager.findViewById(failId);
        if (failTextView != null) {
            failTextView.setText("未通过" + PracticeStore.countFailedExams(examType));
        }
    }

    /**
     * Both pages are built once and reused. destroyItem detaches the view and instantiateItem
     * re-adds the same instance, refreshing its counts because answers may have changed while it
     * was detached.
     */
    private void bindPages(final ViewPager viewPager, final View practicePage, final View examPage) {
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the page view itself as the key, so an identity
                // comparison is enough.
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                if (position == 0) {
                    container.addView(practicePage);
                    refreshKnowledgeCounts();
                    return practicePage;
                } else {
                    container.addView(examPage);
                    refreshExamCounts();
                    return examPage;
                }
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    private void bindPageListener(ViewPager viewPager) {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The selected tab fades from 0.7 to 1 and grows from 0.9 to 1.05; the other tab
                // goes back from 1.05 to 0.9 and fades to 0.7.
                if (position == 0) {
                    animateSelectedTab(findViewById(R.id.vip_practice_left_header), 0.7f, 1f, 0.9f, 1.05f);
                    animateUnselectedTab(findViewById(R.id.vip_practice_right_header), 1.05f, 0.9f);
                } else {
                    animateSelectedTab(findViewById(R.id.vip_practice_right_header), 0.7f, 1f, 0.9f, 1.05f);
                    animateUnselectedTab(findViewById(R.id.vip_practice_left_header), 1.05f, 0.9f);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Animates the alpha, scaleX and scaleY properties for 300 ms each, started together through
     * the AnimatorSet; a null target skips the animation.
     */
    private void animateSelectedTab(View target, float fromAlpha, float toAlpha, float fromScale, float toScale) {
        if (target != null) {
            AnimatorSet animatorSet = new AnimatorSet();
            Animator alphaAnim = ObjectAnimator.ofFloat(target, "alpha", fromAlpha, toAlpha);
            alphaAnim.setDuration(300);
            Animator scaleXAnim = ObjectAnimator.ofFloat(target, "scaleX", fromScale, toScale);
            scaleXAnim.setDuration(300);
            Animator scaleYAnim = ObjectAnimator.ofFloat(target, "scaleY", fromScale, toScale);
            scaleYAnim.setDuration(300);
            animatorSet.playTogether(alphaAnim, scaleXAnim, scaleYAnim);
            animatorSet.start();
        }
    }

    /**
     * Same as animateSelectedTab, except the alpha always goes from 1 to 0.7 whatever the tab's
     * current alpha.
     */
    private void animateUnselectedTab(View target, float fromScale, float toScale) {
        if (target != null) {
            AnimatorSet animatorSet = new AnimatorSet();
            Animator alphaAnim = ObjectAnimator.ofFloat(target, "alpha", 1f, 0.7f);
            alphaAnim.setDuration(300);
            Animator scaleXAnim = ObjectAnimator.ofFloat(target, "scaleX", fromScale, toScale);
            scaleXAnim.setDuration(300);
            Animator scaleYAnim = ObjectAnimator.ofFloat(target, "scaleY", fromScale, toScale);
            scaleYAnim.setDuration(300);
            animatorSet.playTogether(alphaAnim, scaleXAnim, scaleYAnim);
            animatorSet.start();
        }
    }

    private View createPracticePage() {
        // Inflated without a parent; the pager adds it later in instantiateItem.
        View practicePage = View.inflate(this, R.layout.jiakao_vip_practice_fragment, null);
        TextView knowledgeTextView = (TextView) practicePage.findViewById(R.id.vip_knowledge_text);
        // Same count rule as refreshKnowledgeCounts, applied directly to the fresh view; there are
        // no null checks here, so the layout has to contain all three labels.
        int knowledgeCount = PracticeStore.countSpecialAnswerCards();
        if (knowledgeCount > 0) {
            knowledgeTextView.setText("做了" + knowledgeCount + "题");
            knowledgeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.jiakao_icon_vip_dui_n, 0, 0, 0);
        }
        TextView nantiTextView = (TextView) practicePage.findViewById(R.id.vip_nanti_text);
        int nantiCount = PracticeStore.countExamSetOneAnswers();
        if (nantiCount > 0) {
            nantiTextView.setText("做了" + nantiCount + "题");
            nantiTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.jiakao_icon_vip_dui_n, 0, 0, 0);
        }
        TextView yicuoTextView = (TextView) practicePage.findViewById(R.id.vip_yicuo_text);
        int yicuoCount = PracticeStore.countExamSetTwoAnswers();
        if (yicuoCount > 0) {
            yicuoTextView.setText("做了" + yicuoCount + "题");
            yicuoTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.jiakao_icon_vip_dui_n, 0, 0, 0);
        }
        ImageView bottomImageView = (ImageView) practicePage.findViewById(R.id.bottom_image);
        // KEMU_1 gets its own bottom image; every other subject gets the kemusi image.
        if (AppHelper.getKemuStyle2() == KemuStyle.KEMU_1) {
            bottomImageView.setImageResource(R.drawable.jiakao_vip_down_kemuyi);
        } else {
            bottomImageView.setImageResource(R.drawable.jiakao_vip_down_kemusi);
        }
        practicePage.findViewById(R.id.vip_practice_knowledge).setOnClickListener(this);
        practicePage.findViewById(R.id.vip_practice_nanti).setOnClickListener(this);
        practicePage.findViewById(R.id.vip_practice_yicuo).setOnClickListener(this);
        return practicePage;
    }

    private View createExamPage() {
        View examPage = View.inflate(this, R.layout.jiakao_vip_exam_fragment, null);
        CheckBox remindCheckBox = (CheckBox) examPage.findViewById(R.id.vip_exam_remind_btn);
        // The state is set before the listener is attached, so showing the stored value does not
        // write it back.
        remindCheckBox.setChecked(VipHelper.isVipExamRemindOn(this));
        remindCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once, using the application context.
                VipHelper.setVipExamRemind(getApplication(), isChecked);
            }
        });
        examPage.findViewById(R.id.vip_exam_quanzhen).setOnClickListener(this);
        examPage.findViewById(R.id.vip_exam_undone).setOnClickListener(this);
        examPage.findViewById(R.id.vip_exam_kaoqian_moni).setOnClickListener(this);
        return examPage;
    }

    @Override
    public String getStatName() {
        return "VIP保过题库";
    }

    @Override
    public void onClick(View v) {
        // Header taps switch pages and leave the tab animation to onPageSelected. The practice
        // entries open Practice2 with mode 10 or 13, and the exam entries go through
        // loadAndStartExam.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.vip_practice_left_header:
                viewPager.setCurrentItem(0);
                break;
            case R.id.vip_practice_right_header:
                viewPager.setCurrentItem(1);
                break;
            case R.id.vip_practice_knowledge:
                AppHelper.onEvent("VIP知识点分类");
                startActivity(new Intent(this, VIPKnowledgeList.class));
                break;
            case R.id.vip_practice_nanti:
                AppHelper.onEvent("VIP难题逐步攻克");
                Intent intent = new Intent(this, Practice2.class);
                intent.putExtra("__pratice_mode__", 10);
                startActivity(intent);
                break;
            case R.id.vip_practice_yicuo:
                AppHelper.onEvent("VIP易错题集");
                Intent intent2 = new Intent(this, Practice2.class);
                intent2.putExtra("__pratice_mode__", 13);
                startActivity(intent2);
                break;
            case R.id.vip_exam_quanzhen:
                AppHelper.onEvent("VIP全真模拟考试");
                loadAndStartExam(ExamType.VIP_REAL_EXAM, "VIP全真模拟考试");
                break;
            case R.id.vip_exam_undone:
                AppHelper.onEvent("VIP优先考未做题");
                loadAndStartExam(ExamType.VIP_UNDONE_FIRST_EXAM, "VIP优先考未做题");
                break;
            case R.id.vip_exam_kaoqian_moni:
                AppHelper.onEvent("VIP智能考试");
                loadAndStartExam(ExamType.INTELLIGENT_EXAM, "VIP优先考未做题");
                break;
            case R.id.banner:
                startActivity(new Intent(this, VipRightsActivity.class));
                AppHelper.onEvent("VIP顶部banner");
                break;
        }
    }

    private void loadAndStartExam(final ExamType examType, final String pageName) {
        // The overlay fills main_panel while questions are built. Both outcomes remove it 1000 ms
        // later; on success that happens after Practice2 has been started.
        final FrameLayout panel = (FrameLayout) findViewById(R.id.main_panel);
        final LoadingOverlay loadingOverlay = new LoadingOverlay(this);
        panel.addView(loadingOverlay, new ViewGroup.LayoutParams(-1, -1));
        // A plain thread keeps question building off the UI thread; view changes are posted back.
        new Thread() {
            @Override
            public void run() {
                final List<Question> questions = fetchQuestions(examType);
                // A null list means question building failed; an empty list still counts as
                // success and opens Practice2.
                if (questions != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startPracticeActivity(examType, pageName, new QuestionDataList(questions));
                            AppRuntime.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    panel.removeView(loadingOverlay);
                                }
                            }, 1000);
                        }
                    });
                } else {
                    MiscUtils.showToast("出题失败！");
                    AppRuntime.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            panel.removeView(loadingOverlay);
                        }
                    }, 1000);
                }
            }
        }.start();
    }

    private List<Question> fetchQuestions(ExamType examType) {
        // Only INTELLIGENT_EXAM uses the intelligent builder with the current car style and
        // subject. The other two types make the same ExamBuilder call, and their type reaches
        // Practice2 only through the intent.
        if (examType == ExamType.INTELLIGENT_EXAM) {
            return IntelligentExamBuilder.selectIntelligentQuestions(AppHelper.getCarStyle2(), AppHelper.getKemuStyle2());
        } else {
            return ExamBuilder.getInstance().getExamQuestions();
        }
    }

    private void startPracticeActivity(ExamType examType, String pageName, QuestionDataList dataList) {
        Intent intent = new Intent(this, Practice2.class);
        // Mode 7 together with the question list and exam type as extras; pageName goes in as
        // base_page_name.
        intent.putExtra("__pratice_mode__", 7);
        intent.putExtra("base_page_name", pageName);
        intent.putExtra("__exam_data_list__", dataList);
        intent.putExtra("__intent_exam_type__", examType);
        startActivity(intent);
    }
}
