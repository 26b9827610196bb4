// Stand-in for the ad SDK's ad view: an empty container, no ad is ever shown.
package cn.mucang.android.sdk.advert.ad;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setForeverLoop(boolean foreverLoop) {
    }

    public void destroy() {
        removeAllViews();
    }
}
