// Stand-in for the core SDK's LogoClickUtils (hidden logo-tap action): nothing is hidden behind the logo.
package cn.mucang.android.core.utils;

import android.app.Activity;

public final class LogoClickUtils {

    private LogoClickUtils() {
    }

    public static void onLogoClick(Activity activity) {
    }
}
