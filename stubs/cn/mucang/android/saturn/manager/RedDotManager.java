// Stand-in for the community SDK's red-dot checker: no community server, so no red dot ever arrives.
package cn.mucang.android.saturn.manager;

public class RedDotManager {

    public interface RedDotListener {
        void onReceiveRedDot(RedDot redDot);
    }

    /** Listeners are not kept: nothing would ever be sent to them. */
    public static void addListener(RedDotListener listener) {
    }

    public static void check(RedDotType type) {
    }

    public static void clearRedDot(RedDotType type) {
    }
}
