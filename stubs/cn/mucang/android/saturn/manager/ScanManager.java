// Stand-in for the community SDK's contacts scan for the ranking; nothing is scanned or uploaded.
package cn.mucang.android.saturn.manager;

public class ScanManager {

    private static final ScanManager RANK_SCAN = new ScanManager();

    public static ScanManager getRankScanInstance() {
        return RANK_SCAN;
    }

    public void forceScan(boolean force) {
    }
}
