// Stand-in for the community SDK's driving-test config (current subject 1-4).
package cn.mucang.android.saturn.jiakao;

public class SaturnJiakaoConfig {

    public static int kemuIndex;
}
