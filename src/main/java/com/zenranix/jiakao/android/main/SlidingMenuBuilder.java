/*
 * Builds the app's left-side SlidingMenu for a given activity, sets its shadow, offset, fade,
 * full-screen swipe and the sliding_menu layout, and attaches it to the activity's window. The
 * same menu is kept in a field and returned to the caller.
 */
package com.zenranix.jiakao.android.main;

import android.app.Activity;
import android.view.View;

import com.zenranix.jiakao.android.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingMenuBuilder implements View.OnClickListener {


    private final Activity activity;
    private SlidingMenu slidingMenu;

    public SlidingMenuBuilder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call creates and attaches a new SlidingMenu and replaces the stored one.
     */
    public SlidingMenu createSlidingMenu() {
        slidingMenu = new SlidingMenu(activity);
        slidingMenu.setMode(SlidingMenu.LEFT);

        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.slide_menu_shadow);

        slidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        //设置渐入渐出效果的值
        slidingMenu.setFadeDegree(0.35f);
        //附加到activity
        slidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_WINDOW);
        // Full-screen touch mode lets a swipe anywhere on the content open the menu.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // The menu content is inflated from the sliding_menu layout resource.
        slidingMenu.setMenu(R.layout.sliding_menu);

        // 监听打开事件
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
            }

        });

        // 监听关闭事件
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
            }
        });

        return slidingMenu;
    }

    @Override
    public void onClick(View view) {
    }
}
