/*
 * Supplies rows for a list of exam skills. Each row inflates the skill item layout, finds its icon
 * by the drawable name stored on the skill, shows the title, and hides the red marker for skills
 * without a subtitle.
 */
package com.zenranix.jiakao.android.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.data.ExamSkill;

import java.util.List;

public class SkillAdapter extends BaseAdapter {

    private List<ExamSkill> skillList;
    private int layoutType = 2;

    @Override
    public Object getItem(int index) {
        return getSkillItem(index);
    }

    /**
     * The list is used as given. Later changes to it appear on the next getCount or getView.
     */
    public SkillAdapter(List<ExamSkill> skillList, int layoutType) {
        this.skillList = skillList;
        this.layoutType = layoutType;
    }

    @Override
    public int getCount() {
        return skillList.size();
    }

    public ExamSkill getSkillItem(int index) {
        return skillList.get(index);
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int index, View arg1, ViewGroup arg2) {
        // A new row view is inflated on every call, and any view offered for reuse is not used.
        View localView = View.inflate(AppRuntime.getContext(), R.layout.skill_list_item, null);
        ImageView imageView = (ImageView) localView.findViewById(R.id.iv_skill);
        TextView textView = (TextView) localView.findViewById(R.id.tv_skill);
        ImageView imgRed = (ImageView) localView.findViewById(R.id.iv_red);
        ExamSkill localSkill = skillList.get(index);
        // getIdentifier returns 0 when no drawable has that name. The icon then keeps whatever the
        // layout defines.
        int icoResId = AppRuntime.getContext().getResources().getIdentifier(localSkill.drawable, "drawable", AppRuntime.getContext().getPackageName());
        if (icoResId != 0)
            imageView.setImageResource(icoResId);
        textView.setText(localSkill.title);

        // With a non-empty subtitle the red marker keeps the layout's visibility. Only an empty
        // subtitle hides it.
        if (MiscUtils.isNotEmpty(localSkill.subtitle)) {
            MainBaseFragment.getShowSkillHotPoint();
            if (layoutType == 3) {
            }
        } else {
            imgRed.setVisibility(View.GONE);
        }
        return localView;
    }
}
