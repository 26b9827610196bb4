// Stand-in for the download SDK's status listener.
package cn.mucang.android.download.client;

import cn.mucang.android.download.DownloadStatusChange;

public interface DownloadListener {

    void onDownloadStatusChange(DownloadStatusChange statusChange);

    void onDownloadCompleted(long id);
}
