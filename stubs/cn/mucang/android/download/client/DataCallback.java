// Stand-in for the download SDK's DataCallback value callback.
package cn.mucang.android.download.client;

public interface DataCallback<T> {

    void onReceivedValue(T value);
}
