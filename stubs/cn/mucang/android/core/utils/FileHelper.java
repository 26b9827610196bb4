// Stand-in for the core SDK's FileHelper: temp dirs, file copy and recursive delete.
package cn.mucang.android.core.utils;

import cn.mucang.android.core.config.AppRuntime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileHelper {

    private FileHelper() {
    }

    /** The directory sub under the app's cache directory, created if missing. */
    public static File getTempDir(String sub) {
        File dir = new File(AppRuntime.getContext().getCacheDir(), sub);
        dir.mkdirs();
        return dir;
    }

    public static void copyFile(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        DisplayUtils.copyStream(new FileInputStream(from), new FileOutputStream(to));
    }

    public static boolean deleteFile(File file) {
        return DisplayUtils.deleteFile(file);
    }

    public static boolean deleteDir(File dir) {
        return DisplayUtils.deleteFile(dir);
    }
}
