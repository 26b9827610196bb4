// Stand-in for the download SDK's status-change event.
package cn.mucang.android.download;

public class DownloadStatusChange {

    public long id;
    public int oldStatus;
    public int newStatus;

    public DownloadStatusChange(long id, int oldStatus, int newStatus) {
        this.id = id;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }
}
