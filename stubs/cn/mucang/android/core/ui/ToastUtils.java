// Stand-in for the core SDK's ToastUtils: a short toast, from any thread.
package cn.mucang.android.core.ui;

import android.content.Context;
import android.widget.Toast;

import cn.mucang.android.core.config.AppRuntime;

public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showToast(final Context context, final String text) {
        AppRuntime.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
