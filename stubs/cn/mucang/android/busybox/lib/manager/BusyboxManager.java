// Stand-in for the product-box (busybox) SDK's entry point; there is no product server.
package cn.mucang.android.busybox.lib.manager;

public class BusyboxManager {

    public static void init() {
    }
}
