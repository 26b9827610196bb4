// Stand-in for the download SDK's connection: a listener that also gets progress.
package cn.mucang.android.download.client;

import java.util.List;

import cn.mucang.android.download.DownloadProgress;

public interface DownloadConnection extends DownloadListener {

    void onDownloadProgressChange(List<DownloadProgress> progresses);
}
