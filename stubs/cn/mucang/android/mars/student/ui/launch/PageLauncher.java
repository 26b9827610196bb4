// Stand-in for the coach (mars) SDK's page launcher; the school page is an outside service.
package cn.mucang.android.mars.student.ui.launch;

import android.content.Context;
import android.widget.Toast;

public class PageLauncher {

    public static void showSchool(Context context, int schoolId, String schoolName) {
        Toast.makeText(context, "驾校主页暂不可用", Toast.LENGTH_SHORT).show();
    }
}
