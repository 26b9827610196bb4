// Stand-in for the download SDK's DownloadCallback value callback.
package cn.mucang.android.download.client;

public interface DownloadCallback<T> {

    void onReceivedValue(T value);
}
