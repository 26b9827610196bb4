/*
 * Extends the light page template with a right-hand title-bar button whose clicks go to
 * doButtonRight(), and adds status-bar colour and toast helpers.
 */
package com.zenranix.jiakao.android.core;

import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import cn.mucang.android.share.ShareManager;

/**
 * The page template with the right title-bar button ("分享" by default). The button calls
 * doButtonRight(), which shares shareId unless a page does something else.
 */
public abstract class JiakaoBaseActivity extends JiakaoBaseActivityLite {
    protected Button btnRight;
    protected String shareId;

    /**
     * Replaces the light version without calling it, so the right-hand panel is not hidden; it
     * runs from onCreate before any content is loaded.
     */
    @Override
    protected void setupTitleBar(View titleBar) {
        btnRight = (Button) titleBar.findViewById(R.id.top_btn);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doButtonRight();
            }
        });
    }

    protected void doButtonRight() {
        ShareManager.getInstance().share(shareId, null, null);
    }

    /**
     * btnRight is set only in setupTitleBar, so call this from onViewLoad or later.
     */
    protected void hideRightButton() {
        btnRight.setVisibility(View.GONE);
    }

    protected void setStatusBarColor(int color) {
        // Below Lollipop this does nothing; the flag lets the window draw the status-bar
        // background, which the colour needs in order to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
