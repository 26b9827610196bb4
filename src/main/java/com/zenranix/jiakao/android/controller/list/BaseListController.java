/*
 * Base controller that a CommonList screen asks for its list layout, adapter, item click handlers,
 * footer, menu and share settings, and that receives the screen's lifecycle and activity-result
 * callbacks. Every hook here does nothing or returns null, false or a fixed default, so a subclass
 * overrides only what it needs and must supply createAdapter and getPageName. setupClearButton
 * turns a given button into a clear-all action that asks for confirmation in a dialog before
 * running the caller's callback.
 */
package com.zenranix.jiakao.android.controller.list;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.core.ui.dialog.RabbitDialog;

public abstract class BaseListController {
    protected CommonList commonList;
    protected Intent intent;
    protected View footerView;

    public BaseListController(CommonList commonList, Intent intent) {
        this.commonList = commonList;
        this.intent = intent;
    }

    /**
     * Returning null leaves rows without a tap action; subclasses return a listener to handle
     * taps.
     */
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return null;
    }

    public AdapterView.OnItemLongClickListener getOnItemLongClickListener() {
        return null;
    }

    public int getLayoutId() {
        return R.layout.common_list;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void setupFooterButton(Button clearButton) {
    }

    public void onCreate() {
    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onDestroy() {

    }

    public boolean isShareEnabled() {
        return false;
    }

    /** Shares the page itself; true when it did, so the screen's default share is skipped. */
    public boolean onShareClick() {
        return false;
    }

    /**
     * The button must already sit in a FrameLayout, because its layout params are cast to
     * FrameLayout.LayoutParams; any other parent throws ClassCastException here. The button is
     * stretched to the parent's height and centred vertically.
     */
    protected void setupClearButton(Button btn, final String message, final RabbitDialog.DialogCallback listener) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) btn.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        btn.setLayoutParams(layoutParams);
        int[][] states = new int[][]{new int[]{}, new int[]{android.R.attr.state_pressed}};
        int[] colors = new int[]{Color.WHITE, 0xFF787878};
        btn.setTextColor(new ColorStateList(states, colors));
        btn.setBackgroundResource(R.drawable.transparent);
        btn.setText("清空");
        // A new dialog is built on each tap with commonList as its context; the caller's callback
        // receives the confirm or cancel choice, so this method deletes nothing itself.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RabbitDialog.RabbitDialogBuilder builder = new RabbitDialog.RabbitDialogBuilder(commonList);
                builder.setConfirmText("全部清空");
                builder.setCancelText("取消");
                builder.setMessage(message);
                builder.setCallback(listener);
                builder.build().show();
            }
        });
    }

    /**
     * Null unless a subclass assigns footerView, because nothing in this class sets it.
     */
    public View getFooterView() {
        return footerView;
    }

    public boolean shouldShowFooter() {
        return true;
    }

    public int getMenuId() {
        return -1;
    }
    public abstract BaseAdapter createAdapter();

    public abstract String getPageName();
}
