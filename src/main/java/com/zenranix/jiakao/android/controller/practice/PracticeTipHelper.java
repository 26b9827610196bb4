/*
 * Shows a full-screen practice sliding tip over an activity only while AppHelper.isFirstShare
 * allows it for a fixed key, and hides the tip when it is tapped.
 */
package com.zenranix.jiakao.android.controller.practice;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.utils.AppHelper;

public class PracticeTipHelper {
    public static void showSlidingTip(final Activity activity) {
        if (AppHelper.isFirstShare("new_practice_tip_show_key", true)) {
            final View view = View.inflate(activity, R.layout.practice_sliding_tip, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A GONE view stays attached but is no longer drawn and receives no touches.
                    view.setVisibility(View.GONE);
                }
            });

            // -1 for both sizes is MATCH_PARENT, so the tip covers the whole content area above
            // the existing layout.
            activity.addContentView(view, new ViewGroup.LayoutParams(-1, -1));
        }
    }
}
