// Stand-in for the core SDK's CloseUtils: quiet cursor close.
package cn.mucang.android.core.utils;

import android.database.Cursor;

public final class CloseUtils {

    private CloseUtils() {
    }

    public static void closeQuietly(Cursor cursor) {
        DisplayUtils.closeCursor(cursor);
    }
}
