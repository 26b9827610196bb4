/*
 * Text view that takes its text colour from a fixed palette of seven colours, cycling through them
 * by list position.
 */
package com.zenranix.jiakao.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class ColorFullTextView2 extends TextView {
    private static final String[] colorPalette = new String[]{"#FC7878", "#25C8DA", "#FAA912", "#81A0FF", "#5ACB5A", "#BC7CFC", "#18B4ED"};

    public ColorFullTextView2(Context context) {
        super(context);
    }

    public ColorFullTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPosition(int position) {

        // For example, position 9 gives 9 % 7 = 2, the third colour. A negative position gives a
        // negative index and an array exception.
        int colorPosition = position % colorPalette.length;

        setTextColor(Color.parseColor(colorPalette[colorPosition]));
    }

}
