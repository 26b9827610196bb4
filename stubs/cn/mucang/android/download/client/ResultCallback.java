// Stand-in for the download SDK's ResultCallback value callback.
package cn.mucang.android.download.client;

public interface ResultCallback<T> {

    void onReceivedValue(T value);
}
