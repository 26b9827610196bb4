// Stand-in for the download SDK's progress event.
package cn.mucang.android.download;

public class DownloadProgress {

    public long id;
    public long currentLength;
    /** 0 while the size is unknown. */
    public long contentLength;

    public DownloadProgress(long id, long currentLength, long contentLength) {
        this.id = id;
        this.currentLength = currentLength;
        this.contentLength = contentLength;
    }
}
