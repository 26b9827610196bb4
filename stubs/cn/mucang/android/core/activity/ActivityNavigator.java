// Stand-in for the core SDK's ActivityNavigator: web addresses open in HTML5WebView2, others through ACTION_VIEW.
package cn.mucang.android.core.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.mucang.android.core.config.AppRuntime;

public final class ActivityNavigator {

    private ActivityNavigator() {
    }

    /** Opens url; returns whether an activity was started. The flag is not used. */
    public static boolean navigate(String url, boolean flag) {
        if (url == null) {
            return false;
        }
        Context context = AppRuntime.getContext();
        Intent intent;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            intent = new Intent(context, HTML5WebView2.class);
            intent.putExtra("baseURL", url);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
