// Stand-in for the core SDK's AppConfig: another view of AppRuntime.
package cn.mucang.android.core.config;

import android.support.v4.content.LocalBroadcastManager;

public final class AppConfig {

    private AppConfig() {
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return AppRuntime.getLocalBroadcastManager();
    }

    public static void execute(Runnable runnable) {
        AppRuntime.execute(runnable);
    }
}
