// Stand-in for the share SDK's target-platform enum.
package cn.mucang.android.share.data;

public enum ShareType {
    WeiXin, WeiXinMoment, QQ, Sina
}
