/*
 * Draws a vertical column of index strings centred in the view and reports which one a finger is
 * over. onDraw spaces the entries evenly between paddingTop and paddingBottom, highlights the
 * entry at choose, and stores each entry's glyph top in bLocations. getBIdx maps a touch y back to
 * an index from those stored tops, so touch lookup needs a draw since the data was last set.
 * dispatchTouchEvent calls the listener once per change of entry and once when the gesture ends.
 */
package com.zenranix.jiakao.android.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.mucang.android.core.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class LetterIndexBar extends View {

    private OnTouchingLetterChangedListener touchingLetterListener;

    private List<String> letterIdxData = new ArrayList<String>();
    /**
     * Starts with length 0 because the list is empty at construction; setLetterIdxData resizes it
     * and onDraw fills it.
     */
    private int[] bLocations = new int[letterIdxData.size()];
    /**
     * Index of the highlighted entry, -1 when nothing is touched.
     */
    private int choose = -1;
    private Paint paint = new Paint();

    /**
     * Extra spacing read only by onDraw, separate from the View's own padding.
     */
    int paddingTop = 0;
    int paddingBottom = 0;

    public LetterIndexBar(Context context) {
        super(context);
    }

    public LetterIndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterIndexBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letterIdxData.size() == 0) {
            return;
        }
        int height = getHeight() - paddingTop - paddingBottom;//可用的高度
        int width = getWidth();//控件的宽度
        int singleHeight = height / letterIdxData.size();
        float letterTop = paddingTop;
        for (int i = 0; i < letterIdxData.size(); i++) {
            paint.setColor(0xFF333333);
            paint.setAntiAlias(true);
            paint.setTextSize(MiscUtils.getTextSizePx(12));
            if (i == choose) {
                paint.setColor(Color.parseColor("#3399ff"));
            }
            //x坐标等于中间-字符串宽度的一半.
            float xPos = width / 2 - paint.measureText(letterIdxData.get(i)) / 2;
            Rect rect = new Rect();
            // Bounds come from the first character only, so every entry needs at least one
            // character.
            paint.getTextBounds(letterIdxData.get(i), 0, 1, rect);
            // y坐标
            int h = rect.height();
            // Example: with 260 usable pixels and 26 entries, singleHeight is 10; for a glyph 8
            // high the first baseline is 0 + 9 = 9, the stored top is 1, and letterTop becomes 9 +
            // (5 - 4) = 10, so the next baseline lands at 19, one row lower.
            letterTop = letterTop + (singleHeight + h) / 2;
            float yPos = letterTop;
            bLocations[i] = (int) (letterTop - h);
            canvas.drawText(letterIdxData.get(i), xPos, yPos, paint);
            letterTop = yPos + (singleHeight / 2 - h / 2);
            // reset clears colour, size and anti-aliasing, which is why they are set again at the
            // start of each pass.
            paint.reset();// 重置画笔
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldChoose = choose;
        final OnTouchingLetterChangedListener listener = touchingLetterListener;
        final int c = getBIdx(y);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundDrawable(new ColorDrawable(0x00000000));
                choose = -1;
                invalidate();
                if (listener != null) {
                    listener.onTouchUp();
                }
                break;

            default:
                // Moving within one entry fires no repeat callback, and an out-of-range index, as
                // with empty data, is ignored.
                if (oldChoose != c) {
                    if (c >= 0 && c < letterIdxData.size()) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(letterIdxData.get(c), c);
                        }
                        choose = c;
                        invalidate();
                    }
                }
                break;
        }
        // Returns true for every event so the bar keeps receiving the rest of the gesture.
        return true;

    }


    /**
     * A y at or above the first stored top, or any y when nothing is stored, gives 0; otherwise
     * the first i with bLocations[i] <= y < bLocations[i + 1] is returned, and a y below the last
     * top gives the last index.
     */
    private int getBIdx(float y) {
        for (int i = 0; i < bLocations.length; i++) {
            int t = bLocations[i];
            if (y > bLocations[0]) {
                if (i == bLocations.length - 1) {
                    return i;
                } else {
                    if (y >= t && y < bLocations[i + 1]) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.touchingLetterListener = onTouchingLetterChangedListener;
    }

    /**
     * Copies the entries into the bar's own list and reallocates bLocations; invalidate leads to
     * onDraw, which refills the positions touches are matched against.
     */
    public void setLetterIdxData(List<String> letterIdxData) {
        this.letterIdxData.clear();
        this.letterIdxData.addAll(letterIdxData);
        bLocations = new int[this.letterIdxData.size()];
        invalidate();
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s, int pos);

        void onTouchUp();
    }

}
