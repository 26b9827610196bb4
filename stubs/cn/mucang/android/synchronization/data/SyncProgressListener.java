// Stand-in for the sync SDK's SyncProgressListener: progress in percent, then completion.
package cn.mucang.android.synchronization.data;

public interface SyncProgressListener {
    void onProgress(int percent);

    void onComplete();
}
