// Stand-in for the core SDK's StatisticsUtils (analytics): events are only logged.
package cn.mucang.android.core.utils;

import android.content.Context;

public final class StatisticsUtils {

    private StatisticsUtils() {
    }

    public static void onEvent(Context context, String eventId, String label) {
        LogUtils.d("StatisticsUtils", "event " + eventId + " / " + label);
    }
}
