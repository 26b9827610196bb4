// Stand-in for the sync SDK's ActionType: the kinds of per-question records.
package cn.mucang.android.synchronization.type;

public enum ActionType {
    RIGHT_COUNT("right_count"),
    ERROR_COUNT("error_count"),
    FAVOR("favor"),
    ERROR("error");

    private final String type;

    ActionType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
