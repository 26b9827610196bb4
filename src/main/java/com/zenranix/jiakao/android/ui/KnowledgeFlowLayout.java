/*
 * Flow layout that shows a list of KnowledgeItem as KnowledgeTagView children and reuses existing
 * children when refilled. fillItems creates tags for positions without a child, rebinds existing
 * tags and hides surplus children. bindItem picks the background and text colour from day or night
 * mode, or from a fixed background if one was set. The VIP flag, text size, item height and left
 * margin are applied only when a tag is created, so set them before the first fill.
 */
package com.zenranix.jiakao.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.data.KnowledgeItem;
import com.zenranix.jiakao.android.ui.common.FlowLayout;
import com.zenranix.jiakao.android.utils.AppHelper;

import java.util.List;
import java.util.Random;

public class KnowledgeFlowLayout extends FlowLayout {


    private int knowledgeItemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    private int singleChildBackgroundId;
    private int textViewDipSize;
    private boolean vipList;
    private int questionId;
    /**
     * These are single-entry arrays; bindItem only reads index 0.
     */
    private static final int[] normalDayBackground = new int[]{R.drawable.knowledge_item_normal_day};
    private static final int[] normalNightBackground = new int[]{R.drawable.knowledge_item_normal_night};

    private static final int[] dayTextColor = new int[]{0xFF449FA4};
    private static final int[] nightTextColor = new int[]{0xFF586A7D};

    private Random random;
    private boolean nightMode;

    public KnowledgeFlowLayout(Context context) {
        super(context);
        init();
    }


    public KnowledgeFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setSingleChildBackgroundId(int singleChildBackgroundId) {
        this.singleChildBackgroundId = singleChildBackgroundId;
    }

    public void setTextViewDipSize(int textViewDipSize) {
        this.textViewDipSize = textViewDipSize;
    }

    public void setVipList(boolean vipList) {
        this.vipList = vipList;
    }

    public void setKnowledgeItemHeight(int knowledgeItemHeight) {
        this.knowledgeItemHeight = knowledgeItemHeight;
    }

    private void init() {
        // Below Jelly Bean, as judged by AppHelper, the layout is drawn with a software layer.
        if (!AppHelper.supportsJellyBean()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        random = new Random();
        setLineSpacing(MiscUtils.dpToPx(8));
        setColumnSpacing(MiscUtils.dpToPx(8));
    }


    public void setKnowledgeItems(List<KnowledgeItem> items, boolean nightMode) {
        fillItems(items, nightMode, 0);
    }

    public void fillItems(List<KnowledgeItem> items, boolean nightMode, int margin) {
        // An empty list returns early, so tags from an earlier fill stay as they were.
        if (MiscUtils.isEmpty(items)) return;
        this.nightMode = nightMode;
        final int count = getChildCount();
        // Taking the larger count makes the loop visit every existing child and every item. With 3
        // children and 5 items, children 0-2 are rebound and 2 tags are added; with 5 children and
        // 2 items, 0-1 are rebound and 2-4 are hidden.
        final int size = Math.max(items.size(), count);
        for (int i = 0; i < size; i++) {
            View v = getChildAt(i);
            // getChildAt returns null past the last child. Because size is the larger count, i is
            // then within items, so items.get(i) is in range.
            if (v == null) {
                KnowledgeItem data = items.get(i);
                KnowledgeTagView tagView = new KnowledgeTagView(getContext());
                tagView.setVipList(vipList);
                if (textViewDipSize != 0)
                    tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textViewDipSize);
                bindItem(i, tagView, data, nightMode);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, knowledgeItemHeight);
                // The margin only reaches a tag created at index 0, which happens when the layout
                // was empty; reused first tags keep their original params.
                if (i == 0)
                    params.leftMargin = margin;
                addView(tagView, params);
            } else if (i >= items.size()) {
                v.setVisibility(View.GONE);
            } else if (v instanceof KnowledgeTagView) {
                v.setVisibility(View.VISIBLE);
                KnowledgeItem data = items.get(i);
                bindItem(i, (KnowledgeTagView) v, data, nightMode);
            }
        }
    }

    private void bindItem(int i, KnowledgeTagView tagView, KnowledgeItem data, boolean nightMode) {
        int[] backgroundArray = nightMode ? normalNightBackground : normalDayBackground;
        int[] textColorArray = nightMode ? nightTextColor : dayTextColor;
        // A positive singleChildBackgroundId overrides the day/night background and leaves
        // textColor at 0. That falls through to the neutral colours below instead of the tinted
        // ones paired with the default background.
        int background = singleChildBackgroundId;
        int textColor = 0;
        if (singleChildBackgroundId <= 0) {
            background = backgroundArray[0];
            textColor = textColorArray[0];
        }

        tagView.setText(data.getName());
        tagView.setKnowledgeDetailData(data);
        tagView.setBackgroundId(background);
        if (textColor == 0) {
            tagView.setTextColor(nightMode ? 0xFF686F76 : 0xFF373737);
        } else
            tagView.setTextColor(textColor);
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public boolean isNightMode() {
        return nightMode;
    }
}
