/*
 * Text view whose rounded background is picked from seven drawable resources, cycling by position,
 * so neighbouring list rows get different backgrounds.
 */
package com.zenranix.jiakao.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenranix.jiakao.android.R;

public class ColorfulTextView extends TextView {
    private static final int[] backgroundIds = new int[]{
            R.drawable.round_rect_red1,
            R.drawable.round_rect_2,
            R.drawable.round_rect_orange3,
            R.drawable.round_rect_4,
            R.drawable.round_rect_green5,
            R.drawable.round_rect_6,
            R.drawable.round_rect_7
    };

    public ColorfulTextView(Context context) {
        super(context);
    }

    public ColorfulTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPosition(int position) {
        // For example, position 8 gives 8 % 7 = 1, the second drawable. Negative positions produce
        // a negative index and an array exception.
        int bgPosition = position % backgroundIds.length;
        setBackgroundResource(backgroundIds[bgPosition]);
    }

}
