// Stand-in for the wuhan widget library's LinearLayoutHAverageWListView: a horizontal row whose children share the width equally.
package cn.mucang.android.wuhan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutHAverageWListView extends LinearLayout {

    public LinearLayoutHAverageWListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.width = 0;
            lp.weight = 1;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
