/*
 * Draws a dashed line along the top edge (orientation 0) or the left edge (any other value), with
 * 5-pixel dashes every 10 pixels. The orientation and colour come from the ImaginaryLine styleable
 * and are fixed once the Paint is built in the constructor.
 */
package com.zenranix.jiakao.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenranix.jiakao.android.R;

public class ImaginaryLine extends View {

    private int orientation = 0;
    private int lineColor = 0xFFBFBFBF;
    private Paint paint;

    public ImaginaryLine(Context context) {
        this(context, null);
    }

    public ImaginaryLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImaginaryLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImaginaryLine);
            // Indices 0 and 1 must match the ImaginaryLine styleable's attribute order.
            orientation = typedArray.getInt(0, 0);
            lineColor = typedArray.getColor(1, 0xFFBFBFBF);
            typedArray.recycle();
        }
        paint = new Paint();
        paint.setColor(lineColor);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();
        int width = getWidth();

        if (orientation == 0) {
            // Each pass draws from i to i+5 and then skips 5. Because the loop runs while i <=
            // width, the last dash can start at the far edge itself.
            for (int i = 0; i <= width; i += 10) {
                canvas.drawLine(i, 0, i + 5, 0, paint);
            }
        } else {
            for (int i = 0; i <= height; i += 10) {
                canvas.drawLine(0, i, 0, i + 5, paint);
            }
        }
    }

}
