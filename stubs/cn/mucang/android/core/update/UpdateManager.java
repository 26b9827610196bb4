// Stand-in for the core SDK's UpdateManager (self-update service): there is no update server to ask.
package cn.mucang.android.core.update;

import android.app.Activity;
import android.widget.Toast;

public class UpdateManager {

    private static final UpdateManager INSTANCE = new UpdateManager();

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    public void checkUpdate(Activity activity) {
        Toast.makeText(activity, "暂不支持在线检查更新", Toast.LENGTH_SHORT).show();
    }
}
