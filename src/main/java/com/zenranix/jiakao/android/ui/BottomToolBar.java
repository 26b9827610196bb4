/*
 * Bottom navigation bar with four check-box tabs that reports tab choices to a listener and shows
 * red-point and badge markers. Clicks on the tab views set which check box is checked and call
 * onTabSelected, with an index that differs from the tab's visual position. Red points come from
 * three sources: the RedDotManager callback for new topics, last-watched timestamps checked with
 * AppHelper.isPmToAmSameDay, and the BadgeManager badge for the fourth tab. The time the baojia
 * tab was last opened is stored as a long preference.
 */
package com.zenranix.jiakao.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mucang.android.busybox.lib.model.Badge;
import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.saturn.manager.RedDot;
import cn.mucang.android.saturn.manager.RedDotManager;
import cn.mucang.android.saturn.manager.RedDotType;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.main.DiscoveryFragment;
import com.zenranix.jiakao.android.utils.AppHelper;

public class BottomToolBar extends LinearLayout implements View.OnClickListener, RedDotManager.RedDotListener {

    private OnBottomToolBarClickListener clickListener;

    /**
     * Indexes are visual positions: 0 baodian, 1 baojia, 2 community, 3 baibaoxiang, as used by
     * selectTab.
     */
    private CheckBox[] tabCheckBoxes = new CheckBox[4];
    /**
     * Id of the most recently clicked view; it starts at 0 until the first click.
     */
    private int lastClickedId;
    private int selectedIndex;

    public interface OnBottomToolBarClickListener {
        void onTabSelected(int index);
    }

    public BottomToolBar(Context context) {
        super(context);
        init(context);
    }

    public BottomToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public BottomToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * View.inflate with this view as the parent attaches the layout and returns the toolbar
     * itself, so lookups through root search the toolbar.
     */
    private View root;

    private void init(Context context) {
        LinearLayout.LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Margins are raw pixel values, not dp.
        lp.topMargin = 8;
        lp.bottomMargin = 10;
        setLayoutParams(lp);
        root = View.inflate(context, R.layout.bottom_tool_bar, this);
        // The click listener sits on the baodian check box itself but on the root containers of
        // the other three tabs, so onClick compares against those container ids.
        root.findViewById(R.id.real_main_baodian).setOnClickListener(this);
        root.findViewById(R.id.real_main_community_root).setOnClickListener(this);
        root.findViewById(R.id.real_main_baojia_root).setOnClickListener(this);
        root.findViewById(R.id.real_main_baibaoxiang_root).setOnClickListener(this);
        // Subscribes to red-dot updates before the first check is issued at the end of init, so
        // the reply can reach onReceiveRedDot.
        RedDotManager.addListener(this);

        // Check boxes are looked up by their own ids, which for tabs 1 to 3 differ from the
        // container ids that receive clicks.
        tabCheckBoxes[0] = (CheckBox) root.findViewById(R.id.real_main_baodian);
        tabCheckBoxes[1] = (CheckBox) root.findViewById(R.id.real_main_baojia);
        tabCheckBoxes[2] = (CheckBox) root.findViewById(R.id.real_main_community);
        tabCheckBoxes[3] = (CheckBox) root.findViewById(R.id.real_main_baibaoxiang);

        // Requests the new-topic count; the result arrives through onReceiveRedDot.
        checkNewTopicRedDot();
    }

    /**
     * Checks only the box at index and unchecks the rest; an index outside 0 to 3 unchecks all of
     * them but is still stored.
     */
    private void selectTab(int index) {
        for (int i = 0; i < tabCheckBoxes.length; i++) {
            CheckBox checkBox = tabCheckBoxes[i];
            checkBox.setChecked(i == index);
        }
        selectedIndex = index;
    }

    public void checkNewTopicRedDot() {
        RedDotManager.check(RedDotType.JIAKAO_NEW_TOPIC);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A repeat click on the same view re-applies the stored selection, because a CheckBox
        // toggles itself on click, and it sends no listener call.
        if (id == lastClickedId) {
            selectTab(selectedIndex);
        } else {
            lastClickedId = id;
            // The baodian tab reports listener index 3, while the other tabs report 0, 1 and 2, so
            // listener indexes do not match visual positions.
            if (id == R.id.real_main_baodian) {
                if (clickListener != null) {
                    clickListener.onTabSelected(3);
                }
                selectTab(0);
                AppHelper.onEvent("首页底部导航驾考");
            }
            // Opening this tab hides its red point and stores the current time as the last-watched
            // time read by updateBaojiaRedPoint.
            if (id == R.id.real_main_baojia_root) {// 汽车报价
                selectTab(1);
                if (clickListener != null) {
                    clickListener.onTabSelected(0);
                }
                findViewById(R.id.baojia_red_point).setVisibility(View.GONE);
                saveLastWatchTime(System.currentTimeMillis());
                AppHelper.onEvent("首页底部导航新手买车");
            } else if (id == R.id.real_main_community_root) {
                selectTab(2);
                if (clickListener != null) {
                    clickListener.onTabSelected(1);
                }
                AppHelper.onEvent("首页底部导航发现入口");
            } else if (id == R.id.real_main_baibaoxiang_root) {
                selectTab(3);
                if (clickListener != null) {
                    clickListener.onTabSelected(2);
                }
                AppHelper.onEvent("首页底部导航百宝箱");
            }
        }
    }

    public void updateBaojiaRedPoint() {
        // The point is shown when isPmToAmSameDay returns true for the stored time; if the tab was
        // never opened, that time is 0.
        if (AppHelper.isPmToAmSameDay(getLastWatchTime())) {
            findViewById(R.id.baojia_red_point).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.baojia_red_point).setVisibility(View.GONE);
        }
    }

    public void updateShequRedPoint() {
        if (AppHelper.isPmToAmSameDay(DiscoveryFragment.getLastWatchTime())) {
            findViewById(R.id.shequ_red_point).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.shequ_red_point).setVisibility(View.GONE);
        }
    }

    public void updateBaibaoxiangBadge(){
        Badge badge = cn.mucang.android.busybox.lib.manager.BadgeManager.getBadge();
        ImageView valueBadge = (ImageView) root.findViewById(R.id.baibaoxiang_red_point);
        TextView digitalBadge = (TextView) root.findViewById(R.id.baibaoxiang_red_point_with_value);
        // A NO badge or a value of 0 hides both views; otherwise VALUE shows the number as text
        // and POINT shows the plain dot.
        if (badge.getBadgeType() == Badge.BadgeType.NO || badge.getValue() == 0) {
            valueBadge.setVisibility(GONE);
            digitalBadge.setVisibility(GONE);
        } else {
            // Any other badge type leaves both views as they were.
            if (badge.getBadgeType() == Badge.BadgeType.VALUE) {
                valueBadge.setVisibility(GONE);
                digitalBadge.setVisibility(VISIBLE);
                digitalBadge.setText(badge.getValue() + "");
            } else if (badge.getBadgeType() == Badge.BadgeType.POINT) {
                digitalBadge.setVisibility(GONE);
                valueBadge.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onReceiveRedDot(RedDot redDot) {
        if (redDot.getType() == RedDotType.JIAKAO_NEW_TOPIC) {
            // A positive new-topic count forces the point on, while a zero count hides it only
            // when the last-watched check would not show it, so a point set by updateShequRedPoint
            // is not cleared here.
            if (redDot.getCount() > 0) {
                findViewById(R.id.shequ_red_point).setVisibility(View.VISIBLE);
            } else {
                if (!AppHelper.isPmToAmSameDay(DiscoveryFragment.getLastWatchTime())) {
                    findViewById(R.id.shequ_red_point).setVisibility(View.GONE);
                }
            }
        }
    }

    public void setOnBottomToolBarClickListener(OnBottomToolBarClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void saveLastWatchTime(long time) {
        // The key and preference name are repeated in getLastWatchTime, and both copies must stay
        // identical for the stored time to be read back.
        String KEY_BIT_AUTO_WATCHED_TIME = "bit_auto_watched_time";
        String PRE_NAME_BOTTOM_BAR_CONFIG = "bottom_bar_config";
        MiscUtils.putLongPreference(PRE_NAME_BOTTOM_BAR_CONFIG, KEY_BIT_AUTO_WATCHED_TIME, time);
    }

    private long getLastWatchTime() {
        String KEY_BIT_AUTO_WATCHED_TIME = "bit_auto_watched_time";
        String PRE_NAME_BOTTOM_BAR_CONFIG = "bottom_bar_config";
        // Returns 0L when the baojia tab has never been opened.
        return MiscUtils.getLongPreference(PRE_NAME_BOTTOM_BAR_CONFIG, KEY_BIT_AUTO_WATCHED_TIME, 0L);
    }
}
