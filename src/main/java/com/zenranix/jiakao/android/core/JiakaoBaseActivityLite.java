package com.zenranix.jiakao.android.core;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mucang.android.core.config.BaseActivity;

/**
 * Page template: the title bar (R.layout.jiakao__title_bar) on top, the page's own content below.
 * The content comes from getLayoutView(), or else from the getLayoutId() layout; then
 * onViewLoad(savedInstanceState, content) runs. The back button and the back key call
 * doButtonLeft(). This light version has no right button; JiakaoBaseActivity adds it.
 */
public abstract class JiakaoBaseActivityLite extends BaseActivity {
    protected String pageName;
    protected TextView titleView;
    protected View btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Inflating against root without attaching keeps the layout params from the bar's XML.
        View titleBar = getLayoutInflater().inflate(R.layout.jiakao__title_bar, root, false);
        root.addView(titleBar);
        titleView = (TextView) titleBar.findViewById(R.id.top_title);
        btnBack = titleBar.findViewById(R.id.top_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doButtonLeft();
            }
        });
        // Subclasses bind their own title-bar buttons here. It runs before the content is built,
        // so the bar fields are ready for getLayoutView() and onViewLoad().
        setupTitleBar(titleBar);
        // The bar is in place before the content is asked for: a getLayoutView() may look it up.
        setContentView(root);

        View content = getLayoutView();
        if (content == null) {
            int layoutId = getLayoutId();
            // The default layout id 0 means no layout, so content stays null and onViewLoad
            // receives null.
            if (layoutId > 0) {
                content = getLayoutInflater().inflate(layoutId, root, false);
            }
        }
        if (content != null) {
            // Height 0 with weight 1 makes the content fill whatever height the title bar leaves.
            root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        // getLayoutId() may have finished the page (bad arguments): then there is nothing to load.
        if (!isFinishing()) {
            onViewLoad(savedInstanceState, content);
        }
    }

    /**
     * Binds the rest of the title bar; here the right-hand panel is hidden.
     */
    protected void setupTitleBar(View titleBar) {
        titleBar.findViewById(R.id.top_right_panel).setVisibility(View.GONE);
    }

    protected int getLayoutId() {
        return 0;
    }

    /**
     * Content built in code; when it returns null the getLayoutId() layout is used.
     */
    protected View getLayoutView() {
        return null;
    }

    protected void onViewLoad(Bundle savedInstanceState, View contentView) {
    }

    /**
     * The page name for statistics; null lets the subclass fall back to the title text.
     */
    protected String getPageName() {
        return null;
    }

    @Override
    public String getStatName() {
        // A null or empty pageName falls back to BaseActivity's name.
        return TextUtils.isEmpty(pageName) ? super.getStatName() : pageName;
    }

    public void setTopTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Same as setTopTitle; callers use it for titles that already carry the subject name.
     */
    public void setTopTitleWithoutTrail(String title) {
        titleView.setText(title);
    }

    protected void hideLeftButton() {
        btnBack.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The back key goes through doButtonLeft(), so one override changes both the back key and
        // the back button.
        doButtonLeft();
    }

    protected void doButtonLeft() {
        finish();
    }
}
