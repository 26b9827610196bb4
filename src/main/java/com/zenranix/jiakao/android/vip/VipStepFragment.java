/*
 * Walks the user through the steps before the claim on one vertical layout. Each showCurrentStep
 * call rereads the state from getVipState. State 4 is handed to the activity's submitted page; any
 * other state inflates a fresh step view whose single button is handled here. onResume and the
 * in-place button actions both call showCurrentStep, and onClick branches on the state saved by
 * the most recent call, so the button acts on the step that call drew.
 */
package com.zenranix.jiakao.android.vip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.utils.AppHelper;
import com.zenranix.jiakao.android.utils.LoginUtils;

/**
 * The steps before the pass-guarantee claim, by getVipState(): 1 log in, 2 hold this subject's VIP
 * and accept the rules, 3 pass 6 mock exams; at 4 the activity shows the claim form.
 */
public class VipStepFragment extends VipBaseFragment {
    /**
     * Target number of qualifying mock exams. It also sets the remaining count in step three: with
     * 2 done, the text asks for 4 more.
     */
    private static final int QUALIFIED_EXAMS = 6;
    /**
     * Step read by the last showCurrentStep. onClick depends on it, so it must only be set where
     * the step view is redrawn.
     */
    private int state;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout starts empty and is used as both rootView and stepContent. showCurrentStep
        // fills it each time the fragment resumes.
        rootView = new LinearLayout(getActivity());
        rootView.setOrientation(LinearLayout.VERTICAL);
        stepContent = rootView;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the login, VIP or exam screen: the step may have moved on.
        showCurrentStep();
    }

    public void showCurrentStep() {
        // Skips calls made before the view exists or while the fragment is detached, when
        // getActivity() can be null and the inflation and cast below would fail.
        if (rootView == null || !isAdded()) {
            return;
        }
        state = getVipState();
        // Step 4 leaves this fragment. The host must be a VipRightsActivity, or this cast throws
        // ClassCastException.
        if (state == 4) {
            ((VipRightsActivity) getActivity()).showSubmittedPage();
            return;
        }
        View view = View.inflate(getActivity(), R.layout.vip_step, null);
        TextView title = (TextView) view.findViewById(R.id.vip_step_title);
        TextView desc = (TextView) view.findViewById(R.id.vip_step_desc);
        Button button = (Button) view.findViewById(R.id.vip_step_button);
        // The pass score depends on the car type in the profile, so step two and step three quote
        // the same number.
        int passScore = VipHelper.getPassScore(userProfile.getCarStyle());
        if (state == 1) {
            title.setText("第一步：登录");
            desc.setText("登录后即可申请VIP保过资格。");
            button.setText("登录");
        } else if (state == 2) {
            title.setText("第二步：开通VIP并同意保过规则");
            desc.setText("开通本科目VIP名师题库，最近" + QUALIFIED_EXAMS + "次模拟考试达到" + passScore
                    + "分后，考试未通过可申请40元赔偿，或申请满分大礼包。");
            // In step two the user may already hold this subject's VIP; then only agreeing to the
            // rules is left, and the label says so.
            button.setText(isSubjectVip() ? "同意保过规则" : "开通VIP");
        } else {
            // Counts this car type's qualifying exams. For example, 2 ids give "已有2次…还需4次".
            int done = getPermissionIds(userProfile.getCarStyle()).size();
            title.setText("第三步：模拟考试达标");
            desc.setText("已有" + done + "次模拟考试达到" + passScore + "分，还需" + (QUALIFIED_EXAMS - done) + "次。");
            button.setText("去模拟考试");
        }
        button.setOnClickListener(this);
        showStep(view);
    }

    private boolean isSubjectVip() {
        // KEMU_1 checks the subject-one VIP; any other subject falls through to the subject-four
        // check.
        return AppHelper.getKemuStyle2() == KemuStyle.KEMU_1
                ? VipHelper.isKemu1Vip(getActivity()) : VipHelper.isKemu4Vip(getActivity());
    }

    @Override
    public void onClick(View view) {
        if (state == 1) {
            LoginUtils.login(getActivity());
            // Redraws at once. Coming back from a login screen also redraws, through onResume.
            showCurrentStep();
        } else if (state == 2) {
            if (isSubjectVip()) {
                // Only a subject VIP reaches this branch. The flag is stored in the profile and
                // the step is redrawn directly, because no other screen opens here to trigger
                // onResume.
                userProfile.setVipStep2Finished(true);
                showCurrentStep();
            } else {
                // Opens the VIP page; the step is redrawn by onResume when the user returns.
                VipHelper.openVipWebView(getActivity());
            }
        } else {
            startMockExam();
        }
    }

    @Override
    public String getStatName() {
        return "保过资格-申请步骤";
    }
}
