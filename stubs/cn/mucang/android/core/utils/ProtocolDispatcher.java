// Stand-in for the core SDK's ProtocolDispatcher (SDK app protocols in web pages): no protocol is handled.
package cn.mucang.android.core.utils;

import android.net.Uri;
import android.webkit.WebView;

public final class ProtocolDispatcher {

    private ProtocolDispatcher() {
    }

    public static class Request {
        public Uri uri;
        public WebView webView;
    }

    /** Whether the request was handled; no SDK protocol exists here, so false. */
    public static boolean dispatch(Request request) {
        LogUtils.d("ProtocolDispatcher", "unhandled " + (request == null ? null : request.uri));
        return false;
    }
}
