/*
 * Draws a round badge with a white check mark whose second stroke grows over time. The first
 * stroke is drawn whole from keyPoints[0] to keyPoints[1]. run() then moves x by 2 every 30 ms
 * toward keyPoints[2] and puts y on the line between keyPoints[1] and keyPoints[2], and onDraw
 * draws the second stroke up to (x, y). The animation starts from the constructor; after
 * setKeyPoint, call reset() and then startAnimation() to replay it with the new points.
 */
package com.zenranix.jiakao.android.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;

public class CheckMarkView extends View implements Runnable {
    private Paint paint, strokePaint;
    private int x, y;
    private float strokeWidth = 4.0f;
    private int[][] keyPoints;
    private OnCheckFinishedListener listener;

    public CheckMarkView(Context context) {
        super(context);
        init();
    }

    public CheckMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Accepts only a three-point array; x and y are not moved, so the current stroke end stays
     * where it is until reset().
     */
    public void setKeyPoint(int[][] pts){
        if(pts != null && pts.length == 3) {
            keyPoints = pts;
        }
    }

    private void init() {
        keyPoints = new int[][]{{MiscUtils.dipToPx(4), MiscUtils.dipToPx(9)},
                {MiscUtils.dipToPx(8), MiscUtils.dipToPx(13)},
                {MiscUtils.dipToPx(14), MiscUtils.dipToPx(5)}};
        // The second stroke starts with zero length at the corner point.
        x = keyPoints[1][0];
        y = keyPoints[1][1];
        paint = new Paint();
        paint.setColor(Color.parseColor("#18B4ED"));
        paint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#FFFFFF"));
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        startAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is centred, and its radius is half the measured width, so a non-square view
        // is sized by its width.
        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, getMeasuredWidth() / 2, paint);
        canvas.drawLine(keyPoints[0][0], keyPoints[0][1], keyPoints[1][0], keyPoints[1][1], strokePaint);
        canvas.drawLine(keyPoints[1][0], keyPoints[1][1], x, y, strokePaint);
    }

    public void startAnimation() {
        AppRuntime.execute(this);
    }

    public void setPaintWith(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        strokePaint.setStrokeWidth(strokeWidth);
    }

    public void reset() {
        x = keyPoints[1][0];
        y = keyPoints[1][1];
        invalidate();
    }

    @Override
    public void run() {
        while (x < keyPoints[2][0]) {
            x += 2;
            // Linear interpolation with integer division; with the default points at density 1,
            // from (8,13) toward (14,5), x=10 gives 13 + 2*(-8)/6 = 13 - 2 = 11.
            y = keyPoints[1][1] + (x - keyPoints[1][0]) * (keyPoints[2][1] - keyPoints[1][1]) / (keyPoints[2][0] - keyPoints[1][0]);
            // postInvalidate schedules the redraw on the UI thread, so this loop works on whatever
            // thread AppRuntime.execute runs it.
            postInvalidate();
            MiscUtils.sleep(30);
        }
        if(listener != null) {
            // View.post delivers onFinish on the UI thread.
            this.post(new Runnable() {
                public void run() {
                    listener.onFinish();
                }
            });
        }
    }

    public void setListener(OnCheckFinishedListener listener) {
        this.listener = listener;
    }

    public static interface OnCheckFinishedListener {
        public void onFinish();
    }
}
