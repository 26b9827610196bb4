// Stand-in for the coach (mars) SDK's bind-coach banner: shows the locally saved school, no coach service.
package cn.mucang.android.mars.student.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenranix.jiakao.android.core.data.SchoolData;

import cn.mucang.android.mars.student.manager.school.SchoolStore;

/** The school only changes in the app's own screens, so the listener is never called from here. */
public class BindCoachView extends FrameLayout {

    public interface OnSchoolChangedListener {
        void onSchoolChanged(SchoolData data);
    }

    private final TextView text;
    private OnSchoolChangedListener onSchoolChangedListener;

    public BindCoachView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void attachActivity(Activity activity) {
        refresh();
    }

    public void setOnSchoolChangedListener(OnSchoolChangedListener listener) {
        this.onSchoolChangedListener = listener;
    }

    public void refresh() {
        String name = SchoolStore.getSchoolName();
        text.setText(name == null || name.isEmpty() ? "未绑定驾校" : "我的驾校：" + name);
    }

    public void onResume() {
        refresh();
    }

    public void onDestroy() {
    }
}
