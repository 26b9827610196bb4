// Stand-in for the ad SDK's ad analytics helper; nothing is reported.
package cn.mucang.android.sdk.advert.utils;

public class AdvertUtils {

    public static void statisticsEvent(String event, int adId) {
    }
}
