// Stand-in for the community SDK's red-dot kinds.
package cn.mucang.android.saturn.manager;

public enum RedDotType {
    JIAKAO_NEW_TOPIC
}
