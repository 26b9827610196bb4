// Stand-in for the ad SDK's ad load listener.
package cn.mucang.android.sdk.advert.ad;

import java.util.List;

public interface AdListener {

    void onAdLoaded(List<AdItemHandler> adItemHandlers);

    void onReceiveError(Throwable throwable);

    void onAdDismiss();

    void onLeaveApp();
}
