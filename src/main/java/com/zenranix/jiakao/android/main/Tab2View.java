/*
 * Two-tab switch built on RadioGroup: it inflates a two-button layout into itself and reports each
 * change of the checked button to an optional listener as left or right.
 */
package com.zenranix.jiakao.android.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenranix.jiakao.android.R;

public class Tab2View extends RadioGroup {
    private RadioButton leftButton;
    private RadioButton rightButton;
    private OnTabClickListener tabClickListener;

    public Tab2View(Context context) {
        super(context);
        init(context);
    }

    public Tab2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);

        // Inflating with this as root adds both buttons as direct children, which lets RadioGroup
        // keep them mutually exclusive.
        View view = View.inflate(context, R.layout.view_2tab, this);

        leftButton = (RadioButton) view.findViewById(R.id.button_left);
        rightButton = (RadioButton) view.findViewById(R.id.button_right);

        // Called only when the checked id changes, so tapping the already checked tab reports
        // nothing.
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int resId) {
                // Any id other than the left button, including -1 after clearCheck, is reported as
                // the right tab.
                if(resId == R.id.button_left) {
                    if(tabClickListener != null) {
                        tabClickListener.onLeftTabSelected();
                    }
                } else {
                    if(tabClickListener != null) {
                        tabClickListener.onRightTabSelected();
                    }
                }
            }
        });
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.tabClickListener = listener;
    }

    public interface OnTabClickListener {
        public void onLeftTabSelected();
        public void onRightTabSelected();
    }
}
