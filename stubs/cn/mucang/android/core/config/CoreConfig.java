// Stand-in for the core SDK's CoreConfig: another view of AppRuntime.
package cn.mucang.android.core.config;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

public final class CoreConfig {

    private CoreConfig() {
    }

    public static Context getContext() {
        return AppRuntime.getContext();
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return AppRuntime.getLocalBroadcastManager();
    }

    public static void execute(Runnable runnable) {
        AppRuntime.execute(runnable);
    }

    public static void postOnUiThread(Runnable runnable) {
        AppRuntime.postOnUiThread(runnable);
    }

    public static void postOnUiThread(Runnable runnable, long delayMillis) {
        AppRuntime.postOnUiThread(runnable, delayMillis);
    }
}
