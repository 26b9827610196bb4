// Stand-in for the community SDK's app config (city of the community home page).
package cn.mucang.android.saturn.jiakao;

public class SaturnConfig {

    public static String cityCode;
}
