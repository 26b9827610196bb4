/*
 * Builds a two-button dialog from a DialogParams bundle: the constructor inflates the layout,
 * fills the title and message, and sets up each button, hiding any button whose text is empty.
 * Each visible button's click handler reads the listener field when clicked, so setListener may be
 * called after construction. A click calls the matching callback and then dismisses the dialog.
 */
package com.zenranix.jiakao.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.R;

public class ButtonDialog extends Dialog {
    private Button leftButton;
    private Button rightButton;
    private ButtonClickListener listener;

    public ButtonDialog(Context context, DialogParams dialogParams) {
        super(context, R.style.jiakao__dialog);
        // All setup happens here, so every DialogParams field must be filled in before the dialog
        // is constructed; later edits to the params object are not applied.
        applyConfig(dialogParams);
    }

    private void applyConfig(DialogParams params) {
        View customRoot = View.inflate(getContext(), R.layout.my_ui_dialog, null);
        leftButton = (Button) customRoot.findViewById(R.id.dialog_left_button);
        rightButton = (Button) customRoot.findViewById(R.id.dialog_right_button);

        setupLeftButton(params);
        setupRightButton(params);

        TextView tv = (TextView) customRoot.findViewById(R.id.dialog_title);
        TextView tv2 = (TextView) customRoot.findViewById(R.id.dialog_message);

        tv.setText(params.title);
        tv2.setText(params.message);

        // textSize is read as pixels, not sp, and zero or a negative value keeps the layout's
        // default size; for example, 36 sets a 36px message.
        if (params.textSize > 0) {
            tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.textSize);
        }

        // width and height go straight into ViewGroup.LayoutParams, so they may be pixel sizes or
        // the MATCH_PARENT and WRAP_CONTENT constants.
        setContentView(customRoot, new ViewGroup.LayoutParams(params.width, params.height));
    }

    private void setupLeftButton(final DialogParams dialogParams) {
        if (MiscUtils.isNotEmpty(dialogParams.leftText)) {
            leftButton.setText(dialogParams.leftText);
            // leftParams replaces the button's own layout params from the layout.
            leftButton.setLayoutParams(dialogParams.leftParams);

            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, a click neither calls back nor dismisses, so the
                    // dialog stays open.
                    if (listener != null) {
                        listener.onLeftClick();
                        dismiss();
                    }
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the other button can take the freed space in the row.
            leftButton.setVisibility(View.GONE);
        }
    }

    private void setupRightButton(final DialogParams dialogParams) {
        if (MiscUtils.isNotEmpty(dialogParams.rightText)) {
            rightButton.setText(dialogParams.rightText);
            rightButton.setLayoutParams(dialogParams.rightParams);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRightClick();
                        dismiss();
                    }
                }
            });
        } else {
            rightButton.setVisibility(View.GONE);
        }
    }

    public void setListener(ButtonClickListener listener) {
        this.listener = listener;
    }

    public interface ButtonClickListener {
        void onLeftClick();

        void onRightClick();
    }

    /**
     * Plain holder for the values read once by applyConfig; the button texts decide which buttons
     * appear.
     */
    public static class DialogParams {
        public String title;
        public String message;

        public String leftText;
        public String rightText;

        public LinearLayout.LayoutParams leftParams;
        public LinearLayout.LayoutParams rightParams;

        public int width;
        public int height;
        public int textSize;
    }
}
