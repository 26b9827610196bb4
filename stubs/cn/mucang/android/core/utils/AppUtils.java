// Stand-in for the core SDK's AppUtils: the app's version name.
package cn.mucang.android.core.utils;

import android.content.Context;

import cn.mucang.android.core.config.AppRuntime;

/**
 * Version name from the package manager, or "" when it is null or any lookup fails.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static String getVersionName() {
        Context context = AppRuntime.getContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
