// Stand-in for the app-recommendation (moon) SDK: no recommendation server, nothing is recommended.
package cn.mucang.android.moon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.download.client.DataCallback;
import cn.mucang.android.moon.entity.App;
import cn.mucang.android.moon.event.CompareEvent;
import cn.mucang.android.moon.event.RunDaysEvent;

/** The auto-download setting is stored; the app list is always empty and no trigger ever fires. */
public class MoonManager {

    private static final MoonManager INSTANCE = new MoonManager();

    public static MoonManager getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return AppRuntime.getContext().getSharedPreferences("moon_settings", Context.MODE_PRIVATE);
    }

    public boolean isAutoDownload() {
        return prefs().getBoolean("auto_download", false);
    }

    public void setAutoDownload(boolean autoDownload) {
        prefs().edit().putBoolean("auto_download", autoDownload).apply();
    }

    /** Nothing is cached. */
    public void cleanCache() {
    }

    /** Answers with the (empty) recommended-app list on the main thread. */
    public void start(final DataCallback<List<App>> callback) {
        AppRuntime.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onReceivedValue(new ArrayList<App>());
            }
        });
    }

    public void checkForLaunchTrigger(Activity activity, RunDaysEvent event) {
    }

    public void launchTrigger(Activity activity) {
    }

    public boolean isTrigger(Activity activity, CompareEvent event) {
        return false;
    }

    public void trigger(Activity activity, CompareEvent event) {
    }
}
