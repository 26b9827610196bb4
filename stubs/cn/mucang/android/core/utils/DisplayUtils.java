// Stand-in for the core SDK's DisplayUtils: display metrics plus the asset, file and close helpers callers use.
package cn.mucang.android.core.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;

import cn.mucang.android.core.config.AppRuntime;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public final class DisplayUtils {

    private static final String ASSET_URL_PREFIX = "file:///android_asset/";

    private DisplayUtils() {
    }

    public static DisplayMetrics getCurrentDisplayMetrics() {
        return AppRuntime.getContext().getResources().getDisplayMetrics();
    }

    // ---- closing, null-safe and quiet ----

    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void closeQuietly(Cursor cursor) {
        closeCursor(cursor);
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void closeDatabase(SQLiteDatabase database) {
        if (database != null) {
            try {
                database.close();
            } catch (Exception ignored) {
            }
        }
    }

    // ---- streams and files ----

    /** Copies all of in to out, then closes both. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            close(in);
            close(out);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        copyStream(in, out);
    }

    /** Deletes a file, or a directory with everything in it. */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    // ---- assets ----

    /** Opens an asset; a null context means the app context. "file:///android_asset/" is stripped. */
    public static InputStream openAsset(Context context, String path) throws IOException {
        Context c = context != null ? context : AppRuntime.getContext();
        return c.getAssets().open(assetPath(path));
    }

    /** The asset's lines, without line ends; empty when it can't be read. */
    public static List<String> readAssetLines(Context context, String path) {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(openAsset(context, path), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            LogUtils.w("DisplayUtils", "can't read asset " + path + ": " + e);
        } finally {
            close(reader);
        }
        return lines;
    }

    /** The lines of the asset prefix + path (a null prefix means none). */
    public static List<String> readLines(String prefix, String path) {
        return readAssetLines(null, prefix == null ? path : prefix + path);
    }

    /** The whole asset as UTF-8 text; "" when it can't be read. */
    public static String readAssetText(String path) {
        InputStream in = null;
        try {
            in = openAsset(null, path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            LogUtils.w("DisplayUtils", "can't read asset " + path + ": " + e);
            return "";
        } finally {
            close(in);
        }
    }

    public static String readAssetString(String path) {
        return readAssetText(path);
    }

    public static String getAssetString(String path) {
        return readAssetText(path);
    }

    public static String readText(String path) {
        return readAssetText(path);
    }

    public static String readFile(String path) {
        return readAssetText(path);
    }

    public static String readFileAsString(String path) {
        return readAssetText(path);
    }

    /** The lines of text; null gives an empty list. */
    public static List<String> splitLines(String text) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        BufferedReader reader = new BufferedReader(new StringReader(text));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException ignored) {
        }
        return lines;
    }

    private static String assetPath(String path) {
        return path.startsWith(ASSET_URL_PREFIX) ? path.substring(ASSET_URL_PREFIX.length()) : path;
    }

    // ---- storage locations ----

    /** A file under the app's data directory (/data/data/<pkg>/rel); its parent directory is created. */
    public static File getDataFile(String rel) {
        File file = new File(AppRuntime.getContext().getApplicationInfo().dataDir, rel);
        file.getParentFile().mkdirs();
        return file;
    }

    /** A file of that name in the app's files directory, which is created if missing. */
    public static File getFile(String name) {
        File dir = AppRuntime.getContext().getFilesDir();
        dir.mkdirs();
        return new File(dir, name);
    }

    /** A directory under the app's external files directory (internal when none), created if missing. */
    public static File getDirectory(String name) {
        File dir = new File(filesRoot(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * A file in the download store directory. It is created empty if missing, so getUsableSpace()
     * on it reports the store's free space.
     */
    public static File getStoreFile(String name) {
        File file = new File(getDirectory("download"), name);
        try {
            file.createNewFile();
        } catch (IOException e) {
            LogUtils.w("DisplayUtils", "can't create " + file + ": " + e);
        }
        return file;
    }

    private static File filesRoot() {
        Context context = AppRuntime.getContext();
        File root = null;
        try {
            root = context.getExternalFilesDir(null);
        } catch (Exception ignored) {
        }
        return root != null ? root : context.getFilesDir();
    }
}
