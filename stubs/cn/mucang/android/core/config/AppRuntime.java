// Stand-in for the core SDK's AppRuntime: the one app runtime (context, executor, UI handler, local broadcasts).
package cn.mucang.android.core.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppRuntime {

    private static final String PREFS = "core_app_runtime";

    private static volatile Context context;
    private static volatile WeakReference<Activity> currentActivity;
    private static volatile Handler uiHandler;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static int launchCount = -1;

    private AppRuntime() {
    }

    public static synchronized void attachApplication(Application application) {
        if (application == null || context == application) {
            return;
        }
        context = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (getCurrentActivity() == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    /**
     * The application context. Before attachApplication runs, the process's Application is looked up
     * through ActivityThread and attached.
     */
    public static Context getContext() {
        if (context == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (app instanceof Application) {
                    attachApplication((Application) app);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return context;
    }

    /** The last resumed activity that is not destroyed yet, or null. */
    public static Activity getCurrentActivity() {
        WeakReference<Activity> ref = currentActivity;
        return ref == null ? null : ref.get();
    }

    /** First-launch time as "yyyy-MM-dd HH:mm:ss", stored on the first call. */
    public static synchronized String getFirstStartTime() {
        SharedPreferences prefs = prefs();
        String time = prefs.getString("first_start_time", null);
        if (time == null) {
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            prefs.edit().putString("first_start_time", time).apply();
        }
        return time;
    }

    /** Number of processes that asked for it, this one included: counted once per process. */
    public static synchronized int getLaunchCount() {
        if (launchCount < 0) {
            SharedPreferences prefs = prefs();
            launchCount = prefs.getInt("launch_count", 0) + 1;
            prefs.edit().putInt("launch_count", launchCount).apply();
        }
        return launchCount;
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(getContext());
    }

    public static String getPackageName() {
        return getContext().getPackageName();
    }

    public static boolean isDebug() {
        Context c = getContext();
        return c != null && (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Foreground state is kept by the lifecycle callbacks, so there is nothing to do here. */
    public static void onActivityResumed() {
    }

    public static void refreshForegroundState() {
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static void postOnUiThread(Runnable runnable) {
        handler().post(runnable);
    }

    public static void postOnUiThread(Runnable runnable, long delayMillis) {
        handler().postDelayed(runnable, delayMillis);
    }

    public static void postOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        handler().postDelayed(runnable, delayMillis);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        handler().postDelayed(runnable, delayMillis);
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        handler().postDelayed(runnable, delayMillis);
    }

    private static Handler handler() {
        if (uiHandler == null) {
            synchronized (AppRuntime.class) {
                if (uiHandler == null) {
                    uiHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return uiHandler;
    }

    private static SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
