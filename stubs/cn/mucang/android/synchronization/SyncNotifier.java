// Stand-in for the sync SDK's SyncNotifier: tells sync listeners that local data changed.
package cn.mucang.android.synchronization;

public class SyncNotifier {

    private static final SyncNotifier INSTANCE = new SyncNotifier();

    public static SyncNotifier getInstance() {
        return INSTANCE;
    }

    /** Nothing in the app registers a sync listener, so there is no one to tell. */
    public void notifyListeners() {
    }
}
