/*
 * Builds a row of subject tabs for one of four layout types. It keeps the tab text colours, a
 * sliding indicator and the scroll position in step with the chosen subject. subjectIndexes maps
 * each type to the subjects it shows, and selections are handled as indexes into subjectNames
 * rather than as tab positions. setTypeAndSelection must run before any selection, since it sets
 * type, itemWidth and the tabs that updateSelection walks. Taps then go through selectItem, which
 * notifies the OnSubjectClickListener only when the subject changes.
 */
package com.zenranix.jiakao.android.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.R;

public class MainTitleView extends LinearLayout {
    /**
     * Indexed by subject number; the entries of subjectIndexes point into this array.
     */
    private static final String[] subjectNames = new String[]{
            "科一",
            "科二",
            "科三",
            "科四",
            "拿本",
            "资格证"
    };

    /**
     * One row per type, each listing in order the subject indexes its tabs show. Type 3 lists one
     * subject, but setTypeAndSelection draws no tabs for it.
     */
    private static final int[][] subjectIndexes = new int[][]{
            {0, 1, 2, 3},
            {0, 1, 2, 3},
            {0, 1, 3},
            {5}
    };

    private LinearLayout titleContent;
    private HorizontalScrollView subjectScroll;

    private ImageView indicator;

    private OnSubjectClickListener subjectClickListener;

    private int type;
    //指标大小
    private int itemWidth;
    /**
     * -1 means nothing is selected, so any tap counts as a change.
     */
    private int selectedIndex = -1;

    public MainTitleView(Context context) {
        super(context);
        init(context);
    }

    public MainTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MainTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context) {
        View view = View.inflate(context, R.layout.main_title_view, this);
        titleContent = (LinearLayout) view.findViewById(R.id.main_real_title_content);
        subjectScroll = (HorizontalScrollView) view.findViewById(R.id.main_real_subject_content);
        indicator = (ImageView) view.findViewById(R.id.main_real_title_indicator);
    }

    public void setTypeAndSelection(int type, int defSelectIndex) {
        // selectedIndex is cleared here and not set again, so the first tap afterwards reaches the
        // listener, even a tap on the default tab.
        resetSelection();
        this.type = type;
        int titleLength = subjectIndexes[type].length;
        // Tabs split the full display width evenly: 1080 px over type 0's four tabs gives 270 px
        // each.
        itemWidth = DisplayUtils.getCurrentDisplayMetrics().widthPixels / titleLength;
        resizeIndicator(itemWidth);
        titleContent.removeAllViews();
        LinearLayout.LayoutParams itemLayoutParams = new LayoutParams(
                itemWidth, LayoutParams.MATCH_PARENT);
        // Type 3 shows the frame title instead of tabs and hides the indicator, leaving
        // titleContent empty.
        if (type == 3) {
            findViewById(R.id.main_real_frame_title).setVisibility(VISIBLE);
            indicator.setVisibility(View.GONE);
        } else {
            findViewById(R.id.main_real_frame_title).setVisibility(View.GONE);
            indicator.setVisibility(View.VISIBLE);
            for (int i = 0; i < subjectIndexes[type].length; i++) {
                TextView titleItem = (TextView) View.inflate(AppRuntime.getContext(),
                        R.layout.view_main_title, null);
                titleItem.setLayoutParams(itemLayoutParams);
                // Captured for each tab so that a click passes the subject index, e.g. 3 for the
                // third tab of type 2.
                final int subjectIndex = subjectIndexes[type][i];
                titleItem.setText(subjectNames[subjectIndex]);
                titleContent.addView(titleItem);
                titleItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectItem(subjectIndex);
                    }
                });
            }
        }

        updateSelection(defSelectIndex);
    }

    public void selectItem(int index) {
        // Selecting the current subject again is ignored. The field is updated only after the
        // listener has run.
        if (selectedIndex != index) {
            updateSelection(index);
            if (subjectClickListener != null)
                subjectClickListener.onSubjectClick(index);
            selectedIndex = index;
        }
    }

    public void resetSelection() {
        selectedIndex = -1;
    }

    private void updateSelection(int index) {
        int childCount = titleContent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TextView child = (TextView) titleContent.getChildAt(i);
            // Tabs are matched by subject index, so in type 2 the tab for subject 3 is highlighted
            // even though it sits at position 2.
            if (subjectIndexes[type][i] != index) {
                child.setTextColor(AppRuntime.getContext().getResources()
                        .getColor(R.color.main_title_text_color_default));
            } else {
                child.setTextColor(AppRuntime.getContext().getResources()
                        .getColor(R.color.main_title_text_color_checked));
            }
        }

        moveIndicator(index);

        // Aims to centre the chosen tab. With a 1080 px scroll view, 270 px tabs and index 3, the
        // centre offset is 405 and left is 810 - 405 = 405. A result of 0 or less scrolls to the
        // start. The subject index is multiplied here, not the tab position.
        int centerX = (subjectScroll.getMeasuredWidth() - itemWidth) / 2;
        int left = itemWidth * index - centerX;
        if (left > 0) {
            subjectScroll.smoothScrollTo(left, 0);
        } else {
            subjectScroll.smoothScrollTo(0, 0);
        }
    }

    private void moveIndicator(int index) {
        int translationIndex = index;
        // Type 2 skips subject 2, so subject 3 is drawn in slot 2; with 360 px tabs the indicator
        // moves to 720.
        if (type == 2 && index == 3) {
            translationIndex = 2;
        }
        indicator.setTranslationX(itemWidth * translationIndex);
    }

    private void resizeIndicator(int itemWidth) {
        // The bar is 16dp narrower than a tab and sits 8dp in, centred under the first slot before
        // translation. This cast needs the indicator's parent to be a RelativeLayout.
        int width = itemWidth - MiscUtils.dipToPx(16);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        params.width = width;
        params.leftMargin = MiscUtils.dipToPx(8);
    }

    public interface OnSubjectClickListener {
        void onSubjectClick(int subject);
    }

    public void setOnSubjectClickListener(OnSubjectClickListener subjectClickListener) {
        this.subjectClickListener = subjectClickListener;
    }
}
