/*
 * Draws an ImageSpan's drawable roughly centred in its line instead of on the baseline, and counts
 * the TextView's extra line spacing only when the text has a single line.
 */
package com.zenranix.jiakao.android.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.widget.TextView;

public class CenteredImageSpan extends ImageSpan {

    private TextView textView;
    private int lineSpacingExtra;
    private Rect textBounds = new Rect();

    public CenteredImageSpan(Drawable drawable, TextView textView, int lineSpacingExtra) {
        super(drawable);
        this.textView = textView;
        this.lineSpacingExtra = lineSpacingExtra;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        paint.getTextBounds(text.toString(), 0, text.length(), textBounds);

        Drawable b = getDrawable();
        int lineCount = textView.getLineCount();
        // E.g. top 0, bottom 40 and drawable bottom 20 give (40-20)/2 = 10; with one line and
        // spacing 10 they give (50-20)/2 = 15. The next line then lifts the drawable 5 px more.
        int transY = (lineCount == 1 ? (bottom + lineSpacingExtra) - top - b.getBounds().bottom : bottom - top - b.getBounds().bottom) / 2 + top;
        transY -= 5;

        canvas.save();
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }
}
