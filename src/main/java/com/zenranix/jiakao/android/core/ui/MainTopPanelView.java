/*
 * Shows two images side by side, each sized to half the screen width minus a 6 dp gap with a fixed
 * height ratio, and opens ProductsActivity in a new task when either is tapped, passing extras
 * that pick the open mode and a tab caption for that image.
 */
package com.zenranix.jiakao.android.core.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.mucang.android.busybox.lib.activity.ProductsActivity;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.core.R;

public class MainTopPanelView extends LinearLayout implements View.OnClickListener {

    public MainTopPanelView(Context context) {
        super(context);
        initUI();
    }

    private void initUI() {
        addView(inflate(getContext(), R.layout.jiakao__main_top_panel_default_view, null));
        ImageView image1 = (ImageView) findViewById(R.id.top_image_1);
        ImageView image2 = (ImageView) findViewById(R.id.top_image_2);
        // Example: on a 1080 px screen at density 3, 6 dp is 18 px, so width = (1080 - 18) / 2 =
        // 531 and height = (int) (0.5972222 * 531) = 317.
        int width = (DisplayUtils.getCurrentDisplayMetrics().widthPixels - MiscUtils.getPxByDip(6)) / 2;
        int height = (int) (0.5972222F * width);
        ViewGroup.LayoutParams params1 = image1.getLayoutParams();
        params1.height = height;
        params1.width = width;
        image1.setLayoutParams(params1);
        ViewGroup.LayoutParams params2 = image2.getLayoutParams();
        params2.height = height;
        params2.width = width;
        image2.setLayoutParams(params2);

        image1.setOnClickListener(this);
        image2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The two images send different open modes, 1 and 2, and set the left or the right tab
        // text respectively.
        if (v.getId() == R.id.top_image_1) {
            Intent intent = new Intent(getContext(), ProductsActivity.class);
            intent.putExtra("__box_extra_open_mode__", 1);
            intent.putExtra("__box_extra_tab_left_text__", "有奖试驾");
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the view's context is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } else if (v.getId() == R.id.top_image_2) {
            Intent intent = new Intent(getContext(), ProductsActivity.class);
            intent.putExtra("__box_extra_open_mode__", 2);
            intent.putExtra("__box_extra_tab_right_text__", "学员福利");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }
}
