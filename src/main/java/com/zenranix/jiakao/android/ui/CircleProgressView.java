/*
 * Draws a ring split into up to three coloured arcs (right, wrong, undone) over a full background
 * circle centred at (width/2, width/2), optionally with a "已完成" label and a completion percentage
 * inside. animateStats starts a background thread that steps through question indices, calls
 * setDegreeArray to grow the arc angles, and sends a handler message after each step so the view
 * is invalidated on the UI thread. onDraw reads the startAngles and sweepAngles arrays that this
 * thread writes. ProgressStats holds the counts and turns them into angles over totalAngle, which
 * is 360 minus one gap per non-empty section.
 */
package com.zenranix.jiakao.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.R;

public class CircleProgressView extends View {

    //环形进度条宽度
    private int progressWidth = 8;
    //标题字体大小
    private int topTextSize = 16;
    //百分比字体大小
    private int bottomTextSize = 20;
    //字体间距
    private int textLineSpace = 15;

    //未完成题
    private int undoneCircleColor = 0xFF54ABF7;
    //答错
    private int errorCircleColor = 0xFFF96E4E;
    //答对
    private int rightCircleColor = 0xFF51B640;
    //空心圆
    private int circleDefaultColor = 0xFF54ABF7;
    //文字颜色
    private int textColor = 0xFF51B640;
    //第一段进度的起始角度
    private int circleStartAngle = 240 / 2;

    //进度
    private float[] startAngles;
    /**
     * Index 0 is the right-answer arc, 1 the wrong-answer arc and 2 the undone arc, in every
     * array. They stay null until animateStats allocates them, and onDraw skips all arcs while
     * sweepAngles is null.
     */
    private float[] sweepAngles;
    /**
     * True once a section's sweep has been set to its exact final angle, so later steps do not
     * recompute it.
     */
    private boolean[] sectionDone;


    //动画刷新时间
    private long animationTime = 2000L;


    //题目数据
    private ProgressStats progressStats;
    private boolean drawText = true;

    /**
     * Degrees left blank between neighbouring non-empty arcs.
     */
    private int sectionGap = 2;
    /**
     * Set for the whole life of the animation thread; animateStats calls made meanwhile are
     * dropped, not queued.
     */
    private boolean animating = false;

    public CircleProgressView(Context context) {
        super(context);
        init(null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Unlike the other two constructors, this one does not call init, so styled attributes keep
     * the field defaults.
     */
    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Reads indices 0, 1 and 2 of the CircleProgressView styleable as drawText, circleDefaultColor
     * and progressWidth, so their order must match the styleable declaration. Missing attributes
     * fall back to the current field values.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
            drawText = typedArray.getBoolean(0, drawText);
            circleDefaultColor = typedArray.getColor(1, circleDefaultColor);
            progressWidth = typedArray.getDimensionPixelSize(2, progressWidth);
            typedArray.recycle();
        }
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

    private void drawProgress(Canvas canvas) {
        Paint paint = new Paint(
                Paint.ANTI_ALIAS_FLAG |
                        Paint.SUBPIXEL_TEXT_FLAG);


        int cx = getWidth() / 2;
        // Insets the radius by half the stroke so that the stroke's outer edge touches the view
        // edge. For example, width 200 and progressWidth 8 give cx 100 and radius 96, and the
        // stroke spans 92 to 100.
        int radius = (int) (cx - (1f * progressWidth / 2));
        paint.setColor(circleDefaultColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressWidth);
        canvas.drawCircle(cx, cx, radius, paint);

        int percent = 0;
        RectF rectF;
        if (drawText) {
            paint.setStrokeWidth(0);
            paint.setColor(textColor);
            paint.setTextSize(topTextSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            String topString = "已完成";
            if (progressStats != null && progressStats.getTotalCount() != 0) {
                // Truncates done/total to a whole percent. For example, 3 done out of 500 gives
                // 0.6, which becomes 0; the next line raises it to 1 so that any progress shows as
                // non-zero. The divisor is totalCount, not getQuestionCount.
                percent = (int) ((progressStats.getRightCount() + progressStats.getErrorCount()) * 1f / progressStats.getTotalCount() * 100);
                if (percent == 0 && progressStats.getRightCount() + progressStats.getErrorCount() > 0)
                    percent = 1;
            }
            String bottomString = percent + "%";
            float topTextLength = paint.measureText(topString);
            // Both strings are centred horizontally by their measured width. With the defaults,
            // integer division puts the title baseline at cx+8-7 and the percentage baseline at
            // cx+10+7.
            canvas.drawText(topString, cx - topTextLength / 2, cx + topTextSize / 2 - textLineSpace / 2, paint);
            paint.setTextSize(bottomTextSize);

            float bottomTextLength = paint.measureText(bottomString);
            canvas.drawText(bottomString, cx - bottomTextLength / 2, cx + bottomTextSize / 2 + textLineSpace / 2, paint);

        }

        if (sweepAngles != null) {
            paint.setStrokeWidth(progressWidth);
            paint.setStyle(Paint.Style.STROKE);

            paint.setColor(rightCircleColor);

            rectF = new RectF(cx - radius, cx - radius, cx + radius, cx + radius);
            canvas.drawArc(rectF, startAngles[0], sweepAngles[0], false, paint);


            // Start angles stay 0 until setDegreeArray reaches that section, and once set they are
            // at least circleStartAngle. This test therefore hides sections the animation has not
            // reached yet.
            if (startAngles[1] >= circleStartAngle) {
                paint.setColor(errorCircleColor);
                canvas.drawArc(rectF, startAngles[1], sweepAngles[1], false, paint);
            }

            if (startAngles[2] >= circleStartAngle) {
                paint.setColor(undoneCircleColor);
                canvas.drawArc(rectF, startAngles[2], sweepAngles[2], false, paint);
            }

        }

    }

    /**
     * The Handler is created on the thread that builds the view, normally the UI thread, so
     * messages from the animation thread are handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshView();
        }
    };

    private void refreshView() {
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * The loop steps i by 20 and then adds a final step at the exact question count. For 45
     * questions the steps are 1, 21, 41 and then 45, each followed by a redraw message and a 30 ms
     * sleep. The arrays are reallocated on every call, so earlier arcs are discarded.
     */
    public void animateStats(final ProgressStats progressStats) {
        if (animating) return;

        new Thread() {
            @Override
            public void run() {
                animating = true;
                sweepAngles = new float[3];
                startAngles = new float[3];
                sectionDone = new boolean[3];
                startAngles[0] = circleStartAngle;
                // A previous stats object that differs from the new one has its counts zeroed
                // before the field is repointed.
                if (CircleProgressView.this.progressStats == null)
                    CircleProgressView.this.progressStats = new ProgressStats();
                else if (CircleProgressView.this.progressStats != progressStats)
                    CircleProgressView.this.progressStats.clear();
                CircleProgressView.this.progressStats = progressStats;
                // For example, 10 right, 5 wrong and 30 undone make three sections, so 360 - 3*2 =
                // 354 degrees. A single section counts as 0, so a lone arc gets the full 360
                // degrees with no gap.
                int totalAngle = 360 - CircleProgressView.this.progressStats.getSectionCount() * sectionGap;
                CircleProgressView.this.progressStats.setTotalAngle(totalAngle);
                int show = 1;
                // 每次前进20题刷新一次，最后补齐到总题数
                for (int i = 1; i <= progressStats.getQuestionCount(); i += 20) {
                    show = i;
                    setDegreeArray(i);
                    handler.sendEmptyMessage(1);
                    MiscUtils.sleep(30L);
                }


                if (show != progressStats.getQuestionCount()) {
                    int i = progressStats.getQuestionCount();
                    setDegreeArray(i);
                    handler.sendEmptyMessage(1);
                    MiscUtils.sleep(30L);
                }
                animating = false;
            }
        }.start();


    }

    /**
     * Maps the running question index n onto the arcs. Indices up to rightCount grow arc 0, the
     * next errorCount indices grow arc 1, and the rest grow arc 2; reaching a later section first
     * sets earlier arcs to their full angle and fixes start angles once. With 10/5/30 and
     * totalAngle 354, n=21 gives right sweep 78.67, wrong start 200.67 and sweep 39.33, undone
     * start 242 and sweep 354*6/45 = 47.2.
     */
    private void setDegreeArray(int n) {

        if (n <= progressStats.getRightCount()) {

            if (n == progressStats.getRightCount()) {
                sectionDone[0] = true;
                updateRightArc();
            } else
                sweepAngles[0] = progressStats.getAngleFor(n);
        } else if (n > progressStats.getRightCount() &&
                n <= progressStats.getRightCount() + progressStats.getErrorCount()) {
            if (!sectionDone[0]) {
                sectionDone[0] = true;
                updateRightArc();
            }


            // Computed only the first time this section is reached. The gap is added only when a
            // right arc exists before it.
            if (startAngles[1] == 0)
                startAngles[1] = startAngles[0] + sweepAngles[0] + sectionGap * (progressStats.getRightCount() > 0 ? 1 : 0);

            if (n == progressStats.getRightCount() + progressStats.getErrorCount()) {
                sectionDone[1] = true;
                updateErrorArc();
            } else
                sweepAngles[1] = progressStats.getAngleFor(n - progressStats.getRightCount());
        } else if (n > progressStats.getRightCount() + progressStats.getErrorCount()) {

            if (!sectionDone[0]) {
                sectionDone[0] = true;
                updateRightArc();
            }


            if (startAngles[1] == 0)
                startAngles[1] = startAngles[0] +
                        sweepAngles[0] + sectionGap * (progressStats.getRightCount() > 0 ? 1 : 0);

            if (!sectionDone[1]) {
                sectionDone[1] = true;
                updateErrorArc();
            }

            // scount counts the non-empty earlier arcs, which is the number of gaps in front of
            // the undone arc.
            int scount = 0;
            if (progressStats.getRightCount() > 0) scount++;
            if (progressStats.getErrorCount() > 0) scount++;
            if (startAngles[2] == 0)
                startAngles[2] = startAngles[0] + sweepAngles[0] + sweepAngles[1] + sectionGap * scount;

            // The last index uses the exact undone angle. With 10/5/30 that is 236, ending at 478,
            // which leaves the 2-degree gap before the start at 120 (480).
            if (n == progressStats.getQuestionCount()) {
                sweepAngles[2] = progressStats.getUndoneAngle();
            } else
                sweepAngles[2] = progressStats.getAngleFor(n - progressStats.getRightCount() - progressStats.getErrorCount());
        }


    }

    /**
     * Sets arc 0 to its full angle once the section is done. With no right answers the sweep stays
     * 0.
     */
    private void updateRightArc() {
        if (progressStats.getRightCount() > 0 && sectionDone[0] && sweepAngles[0] != progressStats.getRightAngle()) {
            startAngles[0] = circleStartAngle;
            sweepAngles[0] = progressStats.getRightAngle();
        }
    }

    /**
     * Recomputes the start from arc 0's final sweep, so it must run after updateRightArc.
     */
    private void updateErrorArc() {
        if (progressStats.getErrorCount() > 0 && sectionDone[1] && sweepAngles[1] != progressStats.getErrorAngle()) {
            startAngles[1] = startAngles[0] + sweepAngles[0] + sectionGap * (progressStats.getRightCount() > 0 ? 1 : 0);
            sweepAngles[1] = progressStats.getErrorAngle();
        }
    }

    public void setProgressWidth(int progressWidth) {
        this.progressWidth = progressWidth;
    }

    public void setTopTextSize(int topTextSize) {
        this.topTextSize = topTextSize;
    }

    public void setBottomTextSize(int bottomTextSize) {
        this.bottomTextSize = bottomTextSize;
    }

    public void setTextLineSpace(int textLineSpace) {
        this.textLineSpace = textLineSpace;
    }

    /**
     * Takes effect at the next animateStats call, because start angles are only computed there.
     */
    public void setCircleStartAngle(int circleStartAngle) {
        this.circleStartAngle = circleStartAngle;
    }

    public void setUndoneCircleColor(int undoneCircleColor) {
        this.undoneCircleColor = undoneCircleColor;
    }

    public void setErrorCircleColor(int errorCircleColor) {
        this.errorCircleColor = errorCircleColor;
    }

    public void setRightCircleColor(int rightCircleColor) {
        this.rightCircleColor = rightCircleColor;
    }

    public void setCircleDefaultColor(int circleDefaultColor) {
        this.circleDefaultColor = circleDefaultColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setDrawText(boolean drawText) {
        this.drawText = drawText;
    }

    public void setAnimationTime(long animationTime) {
        this.animationTime = animationTime;
    }

    /**
     * totalCount only feeds the percentage text, while getQuestionCount (the sum of the three
     * counts) drives the angles and the animation steps. All angle methods divide in float
     * arithmetic by getQuestionCount, so zero questions yields NaN or infinity rather than an
     * exception.
     */
    public static class ProgressStats {
        private int errorCount;
        private int rightCount;
        private int undoneCount;
        private int totalCount;
        private int totalAngle;

        public int getErrorCount() {
            return errorCount;
        }

        public void setErrorCount(int errorCount) {
            this.errorCount = errorCount;
        }

        public int getRightCount() {
            return rightCount;
        }

        public void setRightCount(int rightCount) {
            this.rightCount = rightCount;
        }

        /**
         * There is no getter; the count is only read through getQuestionCount and getUndoneAngle.
         */
        public void setUndoneCount(int undoneCount) {
            this.undoneCount = undoneCount;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public int getQuestionCount() {
            return errorCount + rightCount + undoneCount;
        }

        public void setTotalAngle(int totalAngle) {
            this.totalAngle = totalAngle;
        }

        public float getRightAngle() {
            return 1f * totalAngle * rightCount / getQuestionCount();
        }

        public float getErrorAngle() {
            return 1f * totalAngle * errorCount / getQuestionCount();
        }

        public float getUndoneAngle() {
            return 1f * totalAngle * undoneCount / getQuestionCount();
        }

        public float getAngleFor(int i) {
            return 1f * totalAngle * i / getQuestionCount();
        }

        /**
         * Leaves totalAngle as it was.
         */
        public void clear() {
            errorCount = 0;
            rightCount = 0;
            undoneCount = 0;
            totalCount = 0;
        }

        /**
         * Returns the number of gaps the ring needs: one per non-empty section on a closed ring. A
         * single section needs none, so it returns 0.
         */
        public int getSectionCount() {
            int sections = 0;
            if (rightCount > 0) sections++;
            if (errorCount > 0) sections++;
            if (undoneCount > 0) sections++;

            return sections == 1 ? 0 : sections;
        }

        @Override
        public String toString() {
            return errorCount + "---" + rightCount + "---" + undoneCount;
        }
    }
}
