// Stand-in for the ad SDK's ad loader: there is no ad server, every load reports "no ad".
package cn.mucang.android.sdk.advert.ad;

import android.os.Handler;
import android.os.Looper;

public class AdManager {

    private static final AdManager INSTANCE = new AdManager();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static AdManager getInstance() {
        return INSTANCE;
    }

    /** Reports onReceiveError on the main thread; the view stays empty and callers move on by their own timeout. */
    public void loadAd(AdView adView, final AdOptions options, final AdListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveError(new Exception("no ad for id " + options.getAdId()));
            }
        });
    }
}
