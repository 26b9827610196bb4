/*
 * Draws a 270-degree arc gauge, a faint full track under an opaque arc, and animates the opaque
 * part toward the value given to setProgress. A worker thread advances animatedSweep and posts to
 * a Handler that invalidates, so onDraw repaints with the new sweep. The thread waits on lock
 * between targets. The view's height is cut below the arc's open bottom.
 */
package com.zenranix.jiakao.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import cn.mucang.android.core.utils.LogUtils;
import cn.mucang.android.core.utils.MiscUtils;

public class SyncProgressView extends View {

    private int maxProgress = 100;

    private int animatedSweep;
    private int targetSweep;
    private int maxSweep = 270;
    private int strokeWidth = 10;

    private int halfSize;
    private int radius;

    private int startAngle = 135;

    private boolean running = true;
    private final Object lock = new Object();

    // 进度动画线程
    private Thread animationThread;
    // 中转Handler
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper of the thread that created the view, so invalidate is not called
            // from the worker.
            invalidate();
        }
    };

    public SyncProgressView(Context context) {
        super(context);
        init();
    }

    public SyncProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SyncProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        startAnimationThread();
    }

    private void updateRadius(int measureWidth) {
        // E.g. width 200 gives halfSize 100 and radius 95, so the 10 px stroke's outer edge meets
        // the view edge.
        halfSize = measureWidth / 2;
        radius = (int) (halfSize - 1f * strokeWidth / 2);
    }

    /**
     * Starts a thread only if none is alive; one ends after reaching maxSweep or on detach.
     */
    private void startAnimationThread() {
        if (animationThread != null && animationThread.isAlive()) {
            return;
        }
        animationThread = new Thread() {
            @Override
            public void run() {
                // While there is nothing to animate, the thread blocks on lock until setProgress or
                // onDetachedFromWindow notifies it.
                // It leaves the loop once running is false or targetSweep has reached maxSweep.
                while (running && targetSweep < maxSweep) {
                    synchronized (lock) {
                        try {
                            while (running && animatedSweep >= targetSweep) {
                                lock.wait();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Steps of 2 degrees every 20 ms. The bound targetSweep + 2 lets an odd target
                    // be reached, e.g. target 135 stops at 136.
                    for (int i = animatedSweep; i < targetSweep + 2; i += 2) {
                        animatedSweep = Math.min(i, maxSweep);
                        handler.sendEmptyMessage(0); // 没有实际意义
                        MiscUtils.sleep(20);
                    }
                }
            }
        };

        animationThread.start();
    }

    private void drawProgress(Canvas cns) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        // 设置尖角
        paint.setStrokeJoin(Paint.Join.MITER);

        // 绘制底圈
        paint.setColor(0x2fffffff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        RectF rectf = new RectF(halfSize - radius, halfSize - radius, halfSize + radius, halfSize + radius);

        // Android angles run clockwise from 3 o'clock, so starting at 135 and sweeping 270 leaves
        // the 90-degree gap at the bottom.
        cns.drawArc(rectf, startAngle, maxSweep, false, paint);

        // 绘制进度
        paint.setColor(0xffffffff);
        cns.drawArc(rectf, startAngle, animatedSweep, false, paint);
    }

    /**
     * 计算弦高，也就是圆弧顶点到弦中点的高度
     */
    private int calcArcInset(int height) {
        // Radius times (1 - cos 45 degrees) is the depth of the unused area below the arc's ends,
        // e.g. 100 gives 100 - 70 = 30.
        return height - (int) (Math.cos((startAngle - 90) * 1f / 180 * Math.PI) * height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Uses the radius left by the previous pass, since updateRadius runs afterwards; on the
        // first pass radius is 0 and the height equals the width.
        int measureHeight = measureWidth - calcArcInset(radius);

        updateRadius(measureWidth);

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(measureHeight,
                MeasureSpec.getMode(heightMeasureSpec));

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawProgress(canvas);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        startAnimationThread();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing running before notifyAll makes a waiting thread leave its loops.
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
        LogUtils.i("info", "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    // --------------------------
    // 给开发者用的方法

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    /**
     * 设置当前进度值 如果值大于最大进度值，则取最大进度值
     */
    public void setProgress(int progress) {
        // Only the upper end is clamped. E.g. 50 of 100 gives targetSweep 135; 150 gives 270,
        // after which the thread ends.
        progress = progress > maxProgress ? maxProgress : progress;
        targetSweep = (int) (1f * progress / maxProgress * maxSweep);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void resetProgress() {
        // Returns early when both sweeps are already zero. Otherwise it zeroes them, restarts the
        // thread if it ended at maxSweep and redraws the empty track.
        if (animatedSweep == 0 && targetSweep == 0) {
            return;
        }
        animatedSweep = 0;
        targetSweep = 0;
        startAnimationThread();
        invalidate();
    }
}
