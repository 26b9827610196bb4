// Stand-in for the download SDK's download record (a snapshot).
package cn.mucang.android.download;

public class DownloadEntity {

    private final int downloadStatus;
    private final String storePath;

    public DownloadEntity(int downloadStatus, String storePath) {
        this.downloadStatus = downloadStatus;
        this.storePath = storePath;
    }

    /** 1 waiting, 8 downloading, 16 paused, 32 completed, 64 failed. */
    public int getDownloadStatus() {
        return downloadStatus;
    }

    public String getStorePath() {
        return storePath;
    }
}
