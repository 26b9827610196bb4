// Stand-in for the feedback SDK: there is no feedback service, the user is told so.
package cn.mucang.android.feedback;

import android.widget.Toast;

import cn.mucang.android.core.config.AppRuntime;

public class FeedbackManager {

    public static void showFeedback(String app, String category, String extra) {
        Toast.makeText(AppRuntime.getContext(), "意见反馈暂不可用", Toast.LENGTH_SHORT).show();
    }
}
