// Stand-in for the core SDK's TextUtils2: appends the client-info query parameters.
package cn.mucang.android.core.utils;

import android.net.Uri;

import cn.mucang.android.core.config.AppRuntime;

public final class TextUtils2 {

    private TextUtils2() {
    }

    /**
     * Appends "&appName=<package>&version=<versionName>&apiVersion=<apiVersion>" to sb; it always starts
     * with "&". The other arguments are not used.
     */
    public static void appendInfo(StringBuilder sb, String apiVersion, String extra, boolean withDevice,
                                  String extra2) {
        sb.append("&appName=").append(Uri.encode(AppRuntime.getPackageName()))
                .append("&version=").append(Uri.encode(AppUtils.getVersionName()));
        if (apiVersion != null) {
            sb.append("&apiVersion=").append(Uri.encode(apiVersion));
        }
    }
}
