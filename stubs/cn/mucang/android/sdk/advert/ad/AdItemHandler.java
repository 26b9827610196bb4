// Stand-in for the ad SDK's loaded-ad item; never created, since no ad loads.
package cn.mucang.android.sdk.advert.ad;

public class AdItemHandler {
}
