package com.zenranix.jiakao.android.utils;

import java.io.File;

import cn.mucang.android.core.config.AppRuntime;

/**
 * A public-test ("gongce" channel) build downloads its update packages into the app's "gongce"
 * folder; once the app runs again they have been installed or are out of date.
 */
public class PublicTestUpdater {

    public static void clearPublicTestApk() {
        // The folder is null when external storage is unavailable. Only .apk files are removed,
        // and a failed delete is ignored.
        File dir = AppRuntime.getContext().getExternalFilesDir("gongce");
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().endsWith(".apk")) {
                file.delete();
            }
        }
    }
}
