// Stand-in for the core SDK's ChannelUtils: the distribution channel from the manifest's "CHANNEL" meta-data.
package cn.mucang.android.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.mucang.android.core.config.AppRuntime;

public final class ChannelUtils {

    private ChannelUtils() {
    }

    /** The application meta-data "CHANNEL", or "" when it is not set. */
    public static String getChannel() {
        Context context = AppRuntime.getContext();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("CHANNEL") != null) {
                return String.valueOf(info.metaData.get("CHANNEL"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
