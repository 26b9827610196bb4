// Stand-in for the sync SDK's SyncResult: whether a sync succeeded, and why not.
package cn.mucang.android.synchronization.data;

public class SyncResult {

    private final boolean success;
    private final String errorMessage;

    public SyncResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
