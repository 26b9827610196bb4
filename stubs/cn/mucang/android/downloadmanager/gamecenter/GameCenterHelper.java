// Stand-in for the game-center download module; there is no game center, init does nothing.
package cn.mucang.android.downloadmanager.gamecenter;

public class GameCenterHelper {

    public static void init() {
    }
}
