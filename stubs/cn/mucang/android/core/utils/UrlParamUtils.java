// Stand-in for the core SDK's UrlParamUtils: appends the client-info query parameters to a URL.
package cn.mucang.android.core.utils;

public final class UrlParamUtils {

    private UrlParamUtils() {
    }

    /** Appends TextUtils2's client info to url, starting with "?" when url has no query yet. */
    public static void appendParams(StringBuilder url, String apiVersion, String extra, boolean withDevice,
                                    String extra2) {
        int hash = url.indexOf("#");
        StringBuilder info = new StringBuilder();
        TextUtils2.appendInfo(info, apiVersion, extra, withDevice, extra2);
        int end = hash < 0 ? url.length() : hash;
        if (url.lastIndexOf("?", end) < 0) {
            info.setCharAt(0, '?');
        }
        url.insert(end, info);
    }
}
