/*
 * Shared base for the VIP screens. It holds the root and content layouts and the app settings
 * profile, and swaps one view at a time into the content area. It works out a numeric VIP state
 * from login and profile flags, and turns recent passing exam results into a JSON string used as
 * the signature. Subclasses must assign rootView and contentLayout or stepContent before calling
 * the view helpers.
 */
package com.zenranix.jiakao.android.vip;

import android.view.View;
import android.widget.LinearLayout;

import cn.mucang.android.account.AccountManager;

import com.zenranix.jiakao.android.BaseFragment;
import com.zenranix.jiakao.android.data.ExamRecord;
import com.zenranix.jiakao.android.data.MyApplication;
import com.zenranix.jiakao.android.data.UserProfile;
import com.zenranix.jiakao.android.database.PracticeStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VipBaseFragment extends BaseFragment {
    protected LinearLayout rootView;
    protected LinearLayout contentLayout;
    protected UserProfile userProfile;
    protected LinearLayout stepContent;
    protected UserProfile settings = MyApplication.getInstance().getSettings();

    public VipBaseFragment() {
        super();
        userProfile = MyApplication.getInstance().getSettings();
    }

    protected void showContentView(View view) {
        // Clearing first keeps the content area to one child; the new view fills the width (-1)
        // and wraps its height (-2).
        contentLayout.removeAllViews();
        contentLayout.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    protected void showStep(View view) {
        // Repoints contentLayout for good, so later showContentView calls also land in
        // stepContent.
        contentLayout = stepContent;
        showContentView(view);
    }

    /** The application's signature: the recent qualified exams as JSON. */
    protected String getSignature() {
        return buildRecentExamJson();
    }

    protected View findViewById(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Checks run in order and the first match wins: no logged-in user gives 1, a submitted profile
     * 4, an unfinished step two 2, more than five permission ids for the car style 4, otherwise 3.
     */
    protected int getVipState() {
        if (AccountManager.getInstance().getCurrentUser() == null) {
            return 1;// 未登录
        } else if (userProfile.isVipSubmit()) {
            return 4;// 已提交
        } else if (!userProfile.isVipStep2Finished()) {
            return 2;
        } else if (getPermissionIds(userProfile.getCarStyle()).size() > 5 || userProfile.isVipSubmit()) {
            return 4;
        } else {
            return 3;
        }
    }

    protected String buildRecentExamJson() {
        try {
            JSONArray array = new JSONArray();
            List<ExamRecord> examRecords = PracticeStore.getExamRecords();
            List<Integer> scores = new ArrayList<Integer>();
            int passScore = VipHelper.getPassScore(userProfile.getCarStyle());
            // Records are taken in the order PracticeStore returns them. Those below the pass
            // score are skipped, and the size check before adding caps the array at six entries,
            // so eight passing records yield six.
            for (ExamRecord r : examRecords) {
                if (r.getResult() < passScore) {
                    continue;
                }
                if (scores.size() >= 6) {
                    break;
                }
                JSONObject object = new JSONObject();
                object.put("score", r.getResult());
                object.put("examTime", r.getCreateTime());
                object.put("useTime", r.getUsedTime());
                array.put(object);
                scores.add(r.getResult());
            }
            // With no passing record this is "[]"; the empty string comes back only when building
            // the JSON throws.
            return array.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
