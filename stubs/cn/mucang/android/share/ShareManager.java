// Stand-in for the share SDK's share manager: no share service, a share never completes by itself.
package cn.mucang.android.share;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import cn.mucang.android.share.data.ShareType;
import cn.sharesdk.framework.PlatformActionListener;

/**
 * Every share reports {@link #RESULT_CANCEL} to its listener on the main thread, unless a test has
 * chosen another outcome with {@link #setResultForTest(int)}.
 */
public class ShareManager {

    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_COMPLETE = 2;

    private static final ShareManager INSTANCE = new ShareManager();
    private static volatile int result = RESULT_CANCEL;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ShareManager getInstance() {
        return INSTANCE;
    }

    /** Test hook: the outcome reported for the following shares. */
    public static void setResultForTest(int shareResult) {
        result = shareResult;
    }

    public void share(String shareId, Map<String, String> params, PlatformActionListener listener) {
        report(listener);
    }

    public void share(String shareId, ShareType type, Map<String, String> params, PlatformActionListener listener) {
        report(listener);
    }

    private void report(final PlatformActionListener listener) {
        if (listener == null) {
            return;
        }
        final int outcome = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (outcome == RESULT_COMPLETE) {
                    listener.onComplete(null, 0, new HashMap<String, Object>());
                } else if (outcome == RESULT_ERROR) {
                    listener.onError(null, 0, new Exception("share not available"));
                } else {
                    listener.onCancel(null, 0);
                }
            }
        });
    }
}
