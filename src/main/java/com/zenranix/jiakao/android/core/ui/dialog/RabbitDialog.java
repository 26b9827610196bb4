/*
 * Builds a message dialog with one or two buttons, or one holding a caller-supplied view, from
 * settings gathered in RabbitDialogBuilder. create hands the builder to the private constructor,
 * which copies the callback and cancel flags, inflates one of two layouts according to the style,
 * fills it, and sizes the content to the screen width. Button clicks call the DialogCallback's
 * onRightClick or onLeftClick, which fan out to the alias hooks, and then dismiss the dialog.
 * onStop drops the builder and callback, so the dialog's methods that depend on the builder work
 * only until then.
 */
package com.zenranix.jiakao.android.core.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mucang.android.core.utils.MiscUtils;
import cn.mucang.android.core.utils.DisplayUtils;

import com.zenranix.jiakao.android.core.R;

public class RabbitDialog extends Dialog {

    /**
     * Kept after construction because addSuperPanelView still reads its style and customView.
     */
    private RabbitDialogBuilder builder;
    /**
     * Copied from the builder and read by the click handlers at click time; when it is null the
     * callback is skipped but the dialog is still dismissed.
     */
    private DialogCallback listener;
    /**
     * Holds the last view passed to setExtraView, even when addSuperPanelView ignored it.
     */
    private View extraView;

    private RabbitDialog(Context context, RabbitDialogBuilder builder) {
        super(context, R.style.jiakao__dialog);
        if (builder == null) {
            throw new IllegalArgumentException("RabbitDialogBuilder不能为空");
        }
        this.builder = builder;
        this.listener = builder.listener;
        this.setCancelable(builder.cancelable);
        this.setCanceledOnTouchOutside(builder.cancelOnTouchOutside);
        initUI();
    }

    /**
     * CENTER_IN_WINDOW picks the titled layout; every other style, including the default
     * BOTTOM_IN_WINDOW, uses the plain one.
     */
    private void initUI() {
        View dialogView;
        if (builder.style == RabbitDialogBuilder.Style.CENTER_IN_WINDOW) {
            // 带标题的样式
            dialogView = View.inflate(getContext(), R.layout.jiakao__rabbit_dialog_beautiful_style_view, null);
            // An empty or null title leaves the layout's own title text in place.
            if (MiscUtils.isNotEmpty(builder.title)) {
                TextView txtDialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
                txtDialogTitle.setText(builder.title);
            }
        } else {
            dialogView = View.inflate(getContext(), R.layout.jiakao__rabbit_dialog_default_view, null);
        }

        // A click that reaches the root view itself dismisses the dialog, in addition to the
        // touch-outside cancel set in the constructor.
        if (builder.cancelOnTouchOutside) {
            dialogView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        if (builder.customView == null) {
            boolean leftButtonClick = false;
            boolean rightButtonClick = false;
            // Two buttons appear only when both texts are non-empty; with fewer, the single button
            // is used.
            if (MiscUtils.isNotEmpty(builder.rightText) && MiscUtils.isNotEmpty(builder.leftText)) {
                // 存在两个按钮
                dialogView.findViewById(R.id.left_right_panel).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.button_only).setVisibility(View.GONE);
                TextView contentTv = (TextView) dialogView.findViewById(R.id.dialog_content_text);
                Button btnLeft = (Button) dialogView.findViewById(R.id.button_left);
                Button btnRight = (Button) dialogView.findViewById(R.id.button_right);

                contentTv.setText(builder.message);

                btnLeft.setText(builder.leftText);
                btnLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onLeftClick();
                        }
                        dismiss();
                    }
                });

                btnRight.setText(builder.rightText);
                btnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRightClick();
                        }
                        dismiss();
                    }
                });

            } else {
                // 只存在确认键即可
                dialogView.findViewById(R.id.left_right_panel).setVisibility(View.GONE);
                TextView contentTv = (TextView) dialogView.findViewById(R.id.dialog_content_text);
                contentTv.setText(builder.message);

                Button btnOnly = (Button) dialogView.findViewById(R.id.button_only);

                String buttonText;
                // The right text wins over the left, and the flag chosen decides which callback
                // fires; for example, with only leftText set, the button shows it and calls
                // onLeftClick. With neither text the button reads "确定" and only dismisses.
                if (MiscUtils.isNotEmpty(builder.rightText)) {
                    buttonText = builder.rightText;
                    rightButtonClick = true;
                } else if (MiscUtils.isNotEmpty(builder.leftText)) {
                    buttonText = builder.leftText;
                    leftButtonClick = true;
                } else {
                    buttonText = "确定";
                }

                btnOnly.setText(buttonText);
                btnOnly.setVisibility(View.VISIBLE);

                // The anonymous listener can capture only final locals, so the chosen flags are
                // copied here.
                final boolean finalleftButtonClick = leftButtonClick;
                final boolean finalrightButtonClick = rightButtonClick;
                btnOnly.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            if (finalrightButtonClick) {
                                listener.onRightClick();
                            } else if (finalleftButtonClick) {
                                listener.onLeftClick();
                            }
                        }
                        dismiss();
                    }
                });
            }
            // Night style applies only to the button layouts; the custom-view branch ignores it.
            dialogView.findViewById(R.id.night_style_frame).setVisibility(builder.nightStyle ? View.VISIBLE : View.GONE);
        } else {
            // 如果设置了CustomView视图的话，按钮部分的内容就是无效的
            LinearLayout superPanel = (LinearLayout) dialogView.findViewById(R.id.dialog_content_panel);
            // Emptying the panel lets the custom view replace the message and buttons; without
            // params it fills the panel in both directions.
            superPanel.removeAllViews();

            if (builder.customViewParams == null) {
                superPanel.addView(builder.customView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            } else {
                superPanel.addView(builder.customView, builder.customViewParams);
            }
        }

        // The content view spans the full screen width and the parent's height.
        DisplayMetrics metrics = DisplayUtils.getCurrentDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        setContentView(dialogView, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Works only for the titled style without a custom view: it replaces super_panel's children
     * with content and hides split_line, and otherwise does nothing. It reads builder, which
     * onStop sets to null.
     */
    public void addSuperPanelView(View content, ViewGroup.LayoutParams params) {
        if (builder.style == RabbitDialogBuilder.Style.CENTER_IN_WINDOW && builder.customView == null) {
            LinearLayout superPanel = (LinearLayout) findViewById(R.id.super_panel);
            superPanel.removeAllViews();
            superPanel.addView(content, params);
            findViewById(R.id.split_line).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the first child of super_panel, or null when it has none.
     */
    public View getSuperPanelChild() {
        LinearLayout superPanel = (LinearLayout) findViewById(R.id.super_panel);
        return superPanel.getChildAt(0);
    }

    public View getExtraView() {
        return extraView;
    }

    /**
     * Stores the view before trying to add it, so getExtraView returns it even if the style made
     * the add a no-op.
     */
    public void setExtraView(View view, ViewGroup.LayoutParams params) {
        extraView = view;
        addSuperPanelView(view, params);
    }

    @Override
    protected void onStop() {
        // Clears the builder's context and callback, then this dialog's own references; buttons
        // still dismiss afterwards because listener is null-checked.
        super.onStop();
        // help gc
        builder.destory();
        builder = null;
        listener = null;
    }

    public static class RabbitDialogBuilder {
        public enum Style {
            BOTTOM_IN_WINDOW, // 屏幕底部
            CENTER_IN_WINDOW; // 居中

        }

        String message;
        String rightText;
        String leftText;
        Context context;
        DialogCallback listener;
        /**
         * Both cancel flags default to true; style defaults to BOTTOM_IN_WINDOW in the constructor
         * and nightStyle to false.
         */
        boolean cancelOnTouchOutside = true;
        boolean cancelable = true;
        View customView;
        LinearLayout.LayoutParams customViewParams;
        boolean nightStyle;
        Style style;
        String title;

        public RabbitDialogBuilder(Context context) {
            this.context = context;
            this.style = Style.BOTTOM_IN_WINDOW;
        }

        public RabbitDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public RabbitDialogBuilder setRightText(String rightText) {
            this.rightText = rightText;
            return this;
        }

        public RabbitDialogBuilder setLeftText(String leftText) {
            this.leftText = leftText;
            return this;
        }

        public RabbitDialogBuilder setButtonClickListener(DialogCallback listener) {
            this.listener = listener;
            return this;
        }

        // Names the callers use for the same settings: positive/confirm = right, negative/cancel = left.
        public RabbitDialogBuilder setPositiveText(String text) {
            // All of these aliases write one shared field, so the last call wins.
            return setRightText(text);
        }

        public RabbitDialogBuilder setConfirmText(String text) {
            return setRightText(text);
        }

        public RabbitDialogBuilder setButtonText(String text) {
            return setRightText(text);
        }

        public RabbitDialogBuilder setRightButtonText(String text) {
            return setRightText(text);
        }

        public RabbitDialogBuilder setNegativeText(String text) {
            return setLeftText(text);
        }

        public RabbitDialogBuilder setCancelText(String text) {
            return setLeftText(text);
        }

        public RabbitDialogBuilder setLeftButtonText(String text) {
            return setLeftText(text);
        }

        public RabbitDialogBuilder setContent(String message) {
            return setMessage(message);
        }

        public RabbitDialogBuilder setCallback(DialogCallback listener) {
            return setButtonClickListener(listener);
        }

        public RabbitDialogBuilder setDialogCallback(DialogCallback listener) {
            return setButtonClickListener(listener);
        }

        /**
         * Same as create; each call makes a new dialog over this same builder.
         */
        public RabbitDialog build() {
            return create();
        }


        public RabbitDialog create() {
            return new RabbitDialog(context, this);
        }

        /**
         * Unlike the text setters, these setters return void and cannot be chained.
         */
        public void setCustomView(View customView) {
            this.customView = customView;
        }

        public void setCustomViewWithParams(View customView, LinearLayout.LayoutParams customViewParams) {
            this.customView = customView;
            this.customViewParams = customViewParams;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public void setCanceledOnTouchOutside(boolean cancelable) {
            this.cancelOnTouchOutside = cancelable;
        }

        public void setNightStyle(boolean nightStyle) {
            this.nightStyle = nightStyle;
        }

        public void setStyle(Style style) {
            this.style = style;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Called from the dialog's onStop; after it, create would pass a null context.
         */
        void destory() {
            this.context = null;
            this.listener = null;

        }
    }

    /**
     * Right = positive/confirm/single button, left = negative/cancel. Override whichever names fit.
     */
    public static abstract class DialogCallback {
        /**
         * Calls the three hooks in a fixed order: positive, confirm, button. Each is empty by
         * default, so overriding any one is enough, while overriding this method without super
         * skips them all.
         */
        public void onRightClick() {
            onPositiveClick();
            onConfirm();
            onButtonClick();
        }

        /**
         * Calls onNegativeClick, then onCancel.
         */
        public void onLeftClick() {
            onNegativeClick();
            onCancel();
        }

        public void onPositiveClick() {
        }

        public void onConfirm() {
        }

        public void onButtonClick() {
        }

        public void onNegativeClick() {
        }

        public void onCancel() {
        }
    }
}
